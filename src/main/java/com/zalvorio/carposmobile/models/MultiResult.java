/*
 * One entry of a multi-send SMS result, pairing the SMS_SEQ key with the STAT status inherited
 * from ResultBase; SMSMultipleResponseBody holds a list of these.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class MultiResult extends ResultBase {
    @SerializedName("SMS_SEQ")
    String sms_seq;

    public void setSms_seq(final String sms_seq) {
        this.sms_seq = sms_seq;
    }

    public String getSms_seq() {
        return sms_seq;
    }

    /**
     * Assigns the inherited stat field directly, after the no-arg ResultBase constructor has run.
     */
    public MultiResult(String sms_seq, String stat) {
        this.sms_seq = sms_seq;
        this.stat = stat;
    }
}
