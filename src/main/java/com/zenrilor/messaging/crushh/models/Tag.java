/*
 * Holds a displayable tag that can carry a backend key/value pair, a thread id, a label, a number,
 * an event timestamp and a closable flag. The six-argument constructor builds the backend-linked
 * form, the two-argument one a title with a filter type.
 */
package com.zenrilor.messaging.crushh.models;

import android.util.Pair;

public class Tag {

    /**
     * Stays null unless backendKey is non-null, and backendValue may still be null inside the
     * pair; the two-argument constructor leaves this null and threadId and label at -1.
     */
    private Pair<String, String> backendValues = null;
    private String displayTitle;
    private String filterType;
    private long threadId = -1;
    private long label = -1;
    private String number;
    private long timestampEvent;
    public boolean closable = true;

    public Tag(String displayTitle, String backendKey, String backendValue, long threadId, int label, String number) {
        this.displayTitle = displayTitle;

        if (backendKey != null) {
            this.backendValues = new Pair<>(backendKey, backendValue);
        }

        this.threadId = threadId;
        this.label = label;

        this.number = number;
    }

    public Tag(String displayTitle, String filterType) {
        this.displayTitle = displayTitle;
        this.filterType = filterType;
    }

    public long getTimestampEvent() {
        return timestampEvent;
    }

    public void setTimestampEvent(long timestampEvent) {
        this.timestampEvent = timestampEvent;
    }

    public Pair<String, String> getBackendKeyVals() {
        return backendValues;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }
}
