/*
 * Holds one message record that Gson fills from JSON, each field bound to the snake_case key named
 * in its @SerializedName annotation. Most fields are read-only after parsing; only the display
 * timestamp, contact name and contact number have setters, so callers can patch those afterwards.
 * Messages sort by numeric message id through compareTo, and being Serializable they can be passed
 * whole between components.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MeiMessage implements Serializable, Comparable<MeiMessage> {

    /**
     * Starts at 0 and keeps that value when the JSON has no display_timestamp key, since Gson
     * builds the object through its implicit no-argument constructor.
     */
    @SerializedName("display_timestamp")
    private long displayTimestamp = 0;

    @SerializedName("mei_message_id")
    private int meiMessageId;

    @SerializedName("mei_message_text")
    private String meiMessageText;

    @SerializedName("status")
    private String status;

    @SerializedName("mei_message_type_id")
    private long meiMessageTypeId;

    @SerializedName("subtype")
    private String subtype;

    @SerializedName("contact_name")
    private String contactName;

    @SerializedName("contact_number")
    private String contactNumber;

    /**
     * Two separate payloads: response_options arrives as one raw string, while response_choices is
     * parsed into a list of Choices; either is null if its key is missing.
     */
    @SerializedName("response_options")
    private String responseOptions;

    @SerializedName("response_choices")
    private ArrayList<Choices> responseChoices;


    public long getMeiMessageTypeId() {
        return meiMessageTypeId;
    }

    public String getSubtype() {
        return subtype;
    }

    public ArrayList<Choices> getResponseChoices() {
        return responseChoices;
    }

    public String getResponseOptions() {
        return responseOptions;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getMeiMessageId() {
        return meiMessageId;
    }

    public String getMeiMessageText() {
        return meiMessageText;
    }

    public long getDisplayTimestamp() {
        return displayTimestamp;
    }

    public void setDisplayTimestamp(long displayTimestamp) {
        this.displayTimestamp = displayTimestamp;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int compareTo(MeiMessage message) {
        // Orders messages by ascending message id
        if (this.getMeiMessageId() < message.getMeiMessageId()) {
            return -1;
        } else if (this.getMeiMessageId() > message.getMeiMessageId()) {
            return 1;
        }
        return 0;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
