/*
 * Gson fills the private fields from the named keys. With no setters, an instance is only read
 * after parsing, and pollId stays 0 when the key is absent.
 */
package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to creating a poll or setting its winners: result "SUCCESS", or an error
 * text.
 */
public class CreatePollResponse {
    @SerializedName("result")
    private String result;
    @SerializedName("error")
    private String error;
    @SerializedName("poll_id")
    private long pollId;

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public long getPollId() {
        return pollId;
    }
}
