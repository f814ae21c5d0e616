/*
 * Gson-mapped result holding a crush percentage as a float, a display text and a contact name,
 * with a getter and setter for each. Fields missing from the JSON keep their Java defaults: 0 for
 * the percentage and null for the strings.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AskMeiResponse implements Serializable {
    @SerializedName("crush_percent")
    private float crushPercent;
    @SerializedName("display_text")
    private String displayText;
    @SerializedName("contact_name")
    private String contactName;

    public AskMeiResponse() {
    }

    public float getCrushPercent() {
        return crushPercent;
    }

    public void setCrushPercent(float crushPercent) {
        this.crushPercent = crushPercent;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
