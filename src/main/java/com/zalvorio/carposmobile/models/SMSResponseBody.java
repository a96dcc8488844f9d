/*
 * Response for a send to several numbers, holding the MESSAGE text and a PHONE_NUMBERS list of
 * SMSResult entries.
 */
package com.zalvorio.carposmobile.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SMSResponseBody {
    @SerializedName("MESSAGE")
    String message;
    @SerializedName("PHONE_NUMBERS")
    List<SMSResult> phone_numbers;

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPhone_numbers(final List<SMSResult> phone_numbers) {
        this.phone_numbers = phone_numbers;
    }

    /**
     * Copies only the message from the request. The requester's recipient list is not carried
     * over, so phone_numbers starts as an empty mutable list rather than null.
     */
    public SMSResponseBody(SMSModelRequester model) {
        message = model.getMessage();
        phone_numbers = new ArrayList<>();
    }
}
