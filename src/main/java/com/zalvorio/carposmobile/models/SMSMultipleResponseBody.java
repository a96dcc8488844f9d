/*
 * Holds per-message results of a multiple send; with no SerializedName, Gson matches the JSON key
 * LIST exactly.
 */
package com.zalvorio.carposmobile.models;

import java.util.List;

import lombok.Data;

@Data
public class SMSMultipleResponseBody {
    List<MultiResult> LIST;

    public void setLIST(final List<MultiResult> LIST) {
        this.LIST = LIST;
    }
}
