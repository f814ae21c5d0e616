/*
 * Journal entry holding a timestamp, note text and an int value, set through the three-argument
 * constructor; the empty constructor leaves them at 0 and null. The value has no getter in this
 * class.
 */
package com.zenrilor.messaging.crushh.models;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.utils.DateFormatter;

public class JournalRecord {

    private long timestamp;
    private String notes;
    private int value;

    public JournalRecord() {

    }

    public JournalRecord(long timestamp, String notes, int value) {
        this.timestamp = timestamp;
        this.notes = notes;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFormattedTimestamp() {
        // Formatting goes through DateFormatter with the application-wide context, so the caller
        // needs no context of its own.
        return DateFormatter.getMessageTimestamp(MessagingApp.application.getApplicationContext(), timestamp);
    }

    public String getNotes() {
        return notes;
    }
}
