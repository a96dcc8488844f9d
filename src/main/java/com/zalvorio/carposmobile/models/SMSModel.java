/*
 * One SMS recipient: phone number, customer sequence, SMS sequence and message text. The fields
 * default to empty strings rather than null. SMSModelRequester carries a list of these, and
 * because the class is Serializable an instance can travel in Intent extras or a Bundle.
 */
package com.zalvorio.carposmobile.models;

import java.io.Serializable;

import lombok.Data;

@Data
public class SMSModel implements Serializable {
    /**
     * The empty-string defaults hold only for the no-arg constructor; the four-argument
     * constructor stores whatever it is given, including null.
     */
    String phone_number = "";
    String cust_seq = "";
    String sms_seq = "";
    String message = "";

    public void setCust_seq(final String cust_seq) {
        this.cust_seq = cust_seq;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPhone_number(final String phone_number) {
        this.phone_number = phone_number;
    }

    public void setSms_seq(final String sms_seq) {
        this.sms_seq = sms_seq;
    }

    public SMSModel(final String phone_number, final String cust_seq, final String sms_seq, final String message) {
        this.phone_number = phone_number;
        this.cust_seq = cust_seq;
        this.sms_seq = sms_seq;
        this.message = message;
    }

    public SMSModel() {
    }
}
