/*
 * Serializable holder of a channel's values, with a getter and a setter for each. Setters store
 * what they are given without checks, and unset fields stay 0 or null.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A Mei conversation channel between users (a row of ContactsDatabase's channels table). */
public class CChannel implements Serializable {
    private long mChannelID;
    /**
     * Times are kept as strings; nothing here parses or compares them.
     */
    private String mCreatedAt;
    /**
     * An int, while the channel and image ids are longs.
     */
    private int mCreatedBy;
    private long mGroupProfileImageID;
    /**
     * Stored apart from the image id; setting one does not update the other.
     */
    private String mGroupProfileImagePath;
    private String mName;
    private String mTopicID;
    private String mUpdatedAt;
    /**
     * All user ids share one string; no splitting or counting is done here.
     */
    private String mUserIDs;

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

    public int getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(int value) {
        mCreatedBy = value;
    }

    public long getGroupProfileImageID() {
        return mGroupProfileImageID;
    }

    public void setGroupProfileImageID(long value) {
        mGroupProfileImageID = value;
    }

    public String getGroupProfileImagePath() {
        return mGroupProfileImagePath;
    }

    public void setGroupProfileImagePath(String value) {
        mGroupProfileImagePath = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getTopicID() {
        return mTopicID;
    }

    public void setTopicID(String value) {
        mTopicID = value;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String value) {
        mUpdatedAt = value;
    }

    public String getUserIDs() {
        return mUserIDs;
    }

    public void setUserIDs(String value) {
        mUserIDs = value;
    }
}
