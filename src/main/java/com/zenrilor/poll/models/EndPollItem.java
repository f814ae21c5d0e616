/*
 * Reply to ending a poll, holding error and result strings from the JSON; with no setters, only
 * deserialization fills them.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * End poll item
 */
public class EndPollItem implements Serializable {

    @SerializedName("error")
    private String error;

    @SerializedName("result")
    private String result;

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }
}
