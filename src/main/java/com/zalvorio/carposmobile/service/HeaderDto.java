/*
 * Carries the RET and MSG strings of a JSON response header, with Lombok accessors.
 */
package com.zalvorio.carposmobile.service;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class HeaderDto implements Serializable {
    @SerializedName("RET") String RET;
    @SerializedName("MSG") String MSG;
}
