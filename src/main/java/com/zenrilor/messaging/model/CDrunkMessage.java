/*
 * Serializable holder of one message's values, with a getter and a setter per field. Nothing is
 * checked, unset ids stay 0, and only the local message id starts at -1.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A message held back to be sent later (a row of ContactsDatabase's drunk messages table). */
public class CDrunkMessage implements Serializable {

    /**
     * Channel and thread ids are separate longs that this class does not relate.
     */
    private long mChannelID;
    /**
     * Kept as given; the content is not checked for length or emptiness.
     */
    private String mContent;
    private String mCreatedAt;
    private int mCreatedBy;
    /**
     * Read through isDataMessage; false until set.
     */
    private boolean mDataMessage;
    /**
     * The delay is kept twice, as text and as milliseconds; the setters never convert one into the
     * other or keep them in step.
     */
    private String mDelay;
    private long mDelayMillis;
    /**
     * Both ids start at 0 and are set independently.
     */
    private long mDmID;
    private long mEmID;
    /**
     * A URI kept as a string; it is not parsed here.
     */
    private String mMessageUri;
    private String mRecipientNumber;
    private long mThreadID;
    /**
     * An int with no allowed values enforced here.
     */
    private int mType;
    private String mUpdatedAt;
    /** The message's row in the app's message store, -1 when it has none. */
    private long mLocalMessageId = -1;

    public long getChannelID() {
        return mChannelID;
    }

    public void setChannelID(long value) {
        mChannelID = value;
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

    public boolean isDataMessage() {
        return mDataMessage;
    }

    public void setDataMessage(boolean value) {
        mDataMessage = value;
    }

    public String getDelay() {
        return mDelay;
    }

    public void setDelay(String value) {
        mDelay = value;
    }

    public long getDelayMillis() {
        return mDelayMillis;
    }

    public void setDelayMillis(long value) {
        mDelayMillis = value;
    }

    public long getDmID() {
        return mDmID;
    }

    public void setDmID(long value) {
        mDmID = value;
    }

    public long getEmID() {
        return mEmID;
    }

    public void setEmID(long value) {
        mEmID = value;
    }

    public String getMessageUri() {
        return mMessageUri;
    }

    public void setMessageUri(String value) {
        mMessageUri = value;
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

    public int getType() {
        return mType;
    }

    public void setType(int value) {
        mType = value;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String value) {
        mUpdatedAt = value;
    }

    public long getLocalMessageId() {
        return mLocalMessageId;
    }

    public void setLocalMessageId(long value) {
        mLocalMessageId = value;
    }
}
