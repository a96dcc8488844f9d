/*
 * Plain vehicle-and-owner record; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.zalvorio.carposmobile.service;

import lombok.Data;

@Data
public class Caller {
    String vehicle_number;
    String vehicle_model;
    String owner_name;
    String vehicle_miles;
    String vehicle_checks;
}
