/*
 * Per-number SMS result: a phone number and customer sequence, plus the STAT status inherited from
 * ResultBase.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class SMSResult extends ResultBase {
    @SerializedName("PHONE_NUMBER")
    String phone_number;
    @SerializedName("CUST_SEQ")
    String cust_seq;

    public void setCust_seq(final String cust_seq) {
        this.cust_seq = cust_seq;
    }

    public void setPhone_number(final String phone_number) {
        this.phone_number = phone_number;
    }

    public SMSResult() {
    }

    /**
     * Passes stat to the ResultBase constructor, so the status is set before the subclass fields.
     */
    public SMSResult(final String phone_number, final String cust_seq, final String stat) {
        super(stat);
        this.phone_number = phone_number;
        this.cust_seq = cust_seq;
    }
}
