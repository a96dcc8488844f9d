/*
 * Wraps a header of caller-chosen type, read from the JSON "HDR" key.
 */
package com.zalvorio.carposmobile.service;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class PacketHeaderDto<Header> {
    @SerializedName("HDR") private Header header;
}
