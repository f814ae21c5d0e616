/*
 * Serializable holder of one picture's values, with a getter and a setter per field. Setters store
 * values unchecked, and unset fields stay 0 or null.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A picture sent through Mei's server (a row of ContactsDatabase's images table). */
public class CImage implements Serializable {

    private long mChannelID;
    /**
     * Times stay strings and are never parsed here.
     */
    private String mCreatedAt;
    /**
     * A long, while the user id is an int.
     */
    private long mImageID;
    private String mName;
    /**
     * The three paths (large, local, small) are independent strings; none is derived from another
     * here.
     */
    private String mPathLarge;
    private String mPathLocal;
    private String mPathSmall;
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

    public long getImageID() {
        return mImageID;
    }

    public void setImageID(long value) {
        mImageID = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getPathLarge() {
        return mPathLarge;
    }

    public void setPathLarge(String value) {
        mPathLarge = value;
    }

    public String getPathLocal() {
        return mPathLocal;
    }

    public void setPathLocal(String value) {
        mPathLocal = value;
    }

    public String getPathSmall() {
        return mPathSmall;
    }

    public void setPathSmall(String value) {
        mPathSmall = value;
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
