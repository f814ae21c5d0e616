/*
 * Carries one notice as a plain serializable bean. Each field has a getter and setter that store
 * and return the value unchanged, with no validation or derived state. Unset fields keep Java
 * defaults: null strings, zero numbers and false flags. No serialVersionUID is declared, so
 * changing the fields changes the computed one and stops earlier serialized copies from reading
 * back.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A notice from Mei to the user (a row of ContactsDatabase's notifications table). */
public class MeiNotification implements Serializable {

    private String mBody;
    private String mContact;
    private String mData;
    /**
     * A long whose unit and meaning are set by callers. Nothing here compares it with mTimestamp
     * or the clock, so this class never detects an expired notice.
     */
    private long mExpiry;
    private long mId;
    private int mPriorityLevel;
    /**
     * Both flags start false, so a new instance counts as unread and not user-specific.
     */
    private boolean mRead;
    private String mResponse;
    private boolean mSpecificUser;
    private long mTimestamp;
    private String mTitle;
    private int mType;

    public String getBody() {
        return mBody;
    }

    public void setBody(String value) {
        mBody = value;
    }

    public String getContact() {
        return mContact;
    }

    public void setContact(String value) {
        mContact = value;
    }

    public String getData() {
        return mData;
    }

    public void setData(String value) {
        mData = value;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public void setExpiry(long value) {
        mExpiry = value;
    }

    public long getId() {
        return mId;
    }

    public void setId(long value) {
        mId = value;
    }

    public int getPriorityLevel() {
        return mPriorityLevel;
    }

    public void setPriorityLevel(int value) {
        mPriorityLevel = value;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean value) {
        mRead = value;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String value) {
        mResponse = value;
    }

    public boolean isSpecificUser() {
        return mSpecificUser;
    }

    public void setSpecificUser(boolean value) {
        mSpecificUser = value;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long value) {
        mTimestamp = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public int getType() {
        return mType;
    }

    public void setType(int value) {
        mType = value;
    }
}
