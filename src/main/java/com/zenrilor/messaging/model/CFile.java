/*
 * Serializable holder of one file's values, with a getter and a setter per field. Setters store
 * values unchecked, and unset fields stay 0 or null.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A file sent through Mei's server (a row of ContactsDatabase's files table). */
public class CFile implements Serializable {

    private long mChannelID;
    /**
     * Times stay strings; nothing here parses them.
     */
    private String mCreatedAt;
    /**
     * A long, while the user id is an int.
     */
    private long mFileID;
    private String mName;
    /**
     * Two paths stored side by side; setting one never fills in the other.
     */
    private String mPath;
    private String mPathLocal;
    private String mUpdatedAt;
    private int mUserID;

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

    public long getFileID() {
        return mFileID;
    }

    public void setFileID(long value) {
        mFileID = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String value) {
        mPath = value;
    }

    public String getPathLocal() {
        return mPathLocal;
    }

    public void setPathLocal(String value) {
        mPathLocal = value;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String value) {
        mUpdatedAt = value;
    }

    public int getUserID() {
        return mUserID;
    }

    public void setUserID(int value) {
        mUserID = value;
    }
}
