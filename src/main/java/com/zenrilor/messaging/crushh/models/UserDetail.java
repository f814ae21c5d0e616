/*
 * Holds one mood entry that Gson fills from the JSON keys value, label, notes and
 * details_timestamp.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

public class UserDetail {

    @SerializedName("value")
    private int moodValue;

    @SerializedName("label")
    private String label;

    @SerializedName("notes")
    private String notes;

    @SerializedName("details_timestamp")
    private long ts;

    public int getMoodValue() {
        return moodValue;
    }

    public long getTs() {
        return ts;
    }

    /**
     * A missing notes value reads as an empty string here, while hasJournal still checks the raw
     * field.
     */
    public String getNotes() {
        return notes == null ? "" : notes;
    }

    public String getLabel() {
        return label;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * True only when notes is neither null nor empty, so a mood without journal text reports no
     * journal.
     */
    public boolean hasJournal() {
        return notes != null && !notes.isEmpty();
    }

}
