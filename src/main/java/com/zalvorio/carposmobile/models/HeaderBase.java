/*
 * Gson-mapped base holding the VER and CMD keys that Header inherits; Lombok generates its
 * accessors, equals and hashCode.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class HeaderBase {
    @SerializedName("VER")
    String version;
    @SerializedName("CMD")
    String command;
}
