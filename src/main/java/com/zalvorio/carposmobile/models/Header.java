/*
 * Request header that adds the CENTER_SEQ and MBER_SEQ keys to HeaderBase's version and command;
 * equals and hashCode also compare the inherited fields.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Header extends HeaderBase {
    @SerializedName("CENTER_SEQ")
    String center_seq;
    @SerializedName("MBER_SEQ")
    String member_seq;
}
