/*
 * Base for response entries that carry the STAT status key; SMSResult sets stat through the
 * one-argument constructor, and MultiResult assigns the field directly.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class ResultBase {
    @SerializedName("STAT")
    String stat;

    public void setStat(final String stat) {
        this.stat = stat;
    }

    public ResultBase(final String stat) {
        this.stat = stat;
    }

    public ResultBase() {
    }
}
