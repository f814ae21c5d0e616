/*
 * Serializable holder of a message's values, with a getter and a setter for each. Nothing is
 * checked, and unset ids stay 0. Serializing it also writes both part lists, which needs Parts to
 * be Serializable.
 */
package com.zenrilor.messaging.model;

import com.zenrilor.messaging.crushh.models.Parts;

import java.io.Serializable;
import java.util.ArrayList;

/** A message waiting for the server to confirm its delivery (a row of ContactsDatabase's confirmed messages). */
public class CConfirmedMessage implements Serializable {

    private long mChannelID;
    /**
     * One of three ids here, with mLocalMessageId and mmID, that the class keeps with no link
     * between them.
     */
    private long mCmID;
    private String mContent;
    private String mCreatedAt;
    private int mCreatedBy;
    /**
     * A string, so any delay value is kept unparsed.
     */
    private String mDelay;
    private long mLocalMessageId;
    /**
     * Two separate lists: setting one leaves the other untouched, and the setters keep the
     * caller's list itself, so later changes to it show here.
     */
    private ArrayList<Parts> mMessageParts;
    private ArrayList<Parts> mParts;
    /**
     * Text as given; no number format is enforced.
     */
    private String mRecipientNumber;
    private long mThreadID;
    private String mUpdatedAt;
    /**
     * Its accessors are getmID and setmID.
     */
    private long mmID;

    public long getChannelID() {
        return mChannelID;
    }

    public void setChannelID(long value) {
        mChannelID = value;
    }

    public long getCmID() {
        return mCmID;
    }

    public void setCmID(long value) {
        mCmID = value;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String value) {
        mContent = value;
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

    public String getDelay() {
        return mDelay;
    }

    public void setDelay(String value) {
        mDelay = value;
    }

    public long getLocalMessageId() {
        return mLocalMessageId;
    }

    public void setLocalMessageId(long value) {
        mLocalMessageId = value;
    }

    public ArrayList<Parts> getMessageParts() {
        return mMessageParts;
    }

    public void setMessageParts(ArrayList<Parts> value) {
        mMessageParts = value;
    }

    public ArrayList<Parts> getParts() {
        return mParts;
    }

    public void setParts(ArrayList<Parts> value) {
        mParts = value;
    }

    public String getRecipientNumber() {
        return mRecipientNumber;
    }

    public void setRecipientNumber(String value) {
        mRecipientNumber = value;
    }

    public long getThreadID() {
        return mThreadID;
    }

    public void setThreadID(long value) {
        mThreadID = value;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String value) {
        mUpdatedAt = value;
    }

    public long getmID() {
        return mmID;
    }

    public void setmID(long value) {
        mmID = value;
    }
}
