/*
 * Holds one mapping from a phone message thread to a channel as plain serializable data: two long
 * IDs and a creation time kept as an unparsed string. The setters store values as given, with no
 * checks.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** Links a phone thread to a Mei channel (a row of ContactsDatabase's message conversions). */
public class CMessageConversion implements Serializable {

    private long mChannelID;
    private String mCreatedAt;
    private long mThreadID;

    public long getChannelID() {
        return mChannelID;
    }

    public void setChannelID(long value) {
        mChannelID = value;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String value) {
        mCreatedAt = value;
    }

    public long getThreadID() {
        return mThreadID;
    }

    public void setThreadID(long value) {
        mThreadID = value;
    }
}
