package com.zalvorio.carposmobile.service;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One API packet: the header ("HDR", from PacketHeaderDto) and the body ("BDY"). Without a
 * TypeToken, Gson fills both with maps.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PacketDto<Header, Body> extends PacketHeaderDto<Header> {
    @SerializedName("BDY") private Body body;
}
