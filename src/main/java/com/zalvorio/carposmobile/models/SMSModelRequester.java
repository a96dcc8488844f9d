/*
 * Request shape for sending one message to many recipients: a list of SMSModel entries plus the
 * shared message text that SMSResponseBody copies.
 */
package com.zalvorio.carposmobile.models;

import java.util.List;

import lombok.Data;

@Data
public class SMSModelRequester {
    List<SMSModel> phone_numbers;
    String message;

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPhone_numbers(final List<SMSModel> phone_numbers) {
        this.phone_numbers = phone_numbers;
    }
}
