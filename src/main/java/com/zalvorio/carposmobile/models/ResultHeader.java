/*
 * Response header that Gson maps from the RET and MSG keys; Lombok supplies only the getters, so
 * this class has no generated equals, hashCode or toString.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

@Getter
public class ResultHeader {
    @SerializedName("RET")
    String ret;
    @SerializedName("MSG")
    String message;

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setRet(final String ret) {
        this.ret = ret;
    }
}
