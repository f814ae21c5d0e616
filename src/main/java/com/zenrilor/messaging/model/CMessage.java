/*
 * Serializable holder of one message's values, with a getter and a setter per field. Setters store
 * what they get without checks; unset numbers stay 0 and objects stay null. Serializing it also
 * writes the part list, so Parts must be Serializable.
 */
package com.zenrilor.messaging.model;

import com.zenrilor.messaging.crushh.models.Parts;

import java.io.Serializable;
import java.util.ArrayList;

/** A message exchanged through Mei's server (a row of ContactsDatabase's messages table). */
public class CMessage implements Serializable {

    private long mChannelID;
    private String mContent;
    /**
     * Times stay strings and are never parsed.
     */
    private String mCreatedAt;
    /**
     * The file id and the file path are set separately; neither is looked up from the other.
     */
    private long mFileId;
    private String mFilePath;
    /**
     * The flag number and the flag text are independent; setting one leaves the other unchanged.
     */
    private int mFlag;
    private String mFlagText;
    /**
     * An int marker, while mImage below is a boolean; the class does not keep them consistent.
     */
    private int mHasAttachment;
    private int mHasSelected;
    /**
     * Read through isImage; false until set.
     */
    private boolean mImage;
    /**
     * Read through isIncognito; false until set.
     */
    private boolean mIncognito;
    /**
     * The error, read and sync markers are ints with no range enforced.
     */
    private int mIsError;
    private int mIsRead;
    private int mIsSync;
    /**
     * One of three message ids here, with mMID and mMessageID; each is set on its own.
     */
    private long mLocalMessageId;
    private long mMID;
    /**
     * An int; no set of allowed values is defined here.
     */
    private int mMessageFrom;
    private long mMessageID;
    /**
     * Also an int, separate from mMessageFrom.
     */
    private int mMessageType;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show here.
     */
    private ArrayList<Parts> mParts;
    /**
     * Thread and channel ids are separate longs that the class does not relate.
     */
    private long mThreadID;
    /**
     * A string, like the channel's topic id.
     */
    private String mTopicID;
    private String mUpdatedAt;
    private int mUserID;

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

    public long getFileId() {
        return mFileId;
    }

    public void setFileId(long value) {
        mFileId = value;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String value) {
        mFilePath = value;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setFlag(int value) {
        mFlag = value;
    }

    public String getFlagText() {
        return mFlagText;
    }

    public void setFlagText(String value) {
        mFlagText = value;
    }

    public int getHasAttachment() {
        return mHasAttachment;
    }

    public void setHasAttachment(int value) {
        mHasAttachment = value;
    }

    public int getHasSelected() {
        return mHasSelected;
    }

    public void setHasSelected(int value) {
        mHasSelected = value;
    }

    public boolean isImage() {
        return mImage;
    }

    public void setImage(boolean value) {
        mImage = value;
    }

    public boolean isIncognito() {
        return mIncognito;
    }

    public void setIncognito(boolean value) {
        mIncognito = value;
    }

    public int getIsError() {
        return mIsError;
    }

    public void setIsError(int value) {
        mIsError = value;
    }

    public int getIsRead() {
        return mIsRead;
    }

    public void setIsRead(int value) {
        mIsRead = value;
    }

    public int getIsSync() {
        return mIsSync;
    }

    public void setIsSync(int value) {
        mIsSync = value;
    }

    public long getLocalMessageId() {
        return mLocalMessageId;
    }

    public void setLocalMessageId(long value) {
        mLocalMessageId = value;
    }

    public long getMID() {
        return mMID;
    }

    public void setMID(long value) {
        mMID = value;
    }

    public int getMessageFrom() {
        return mMessageFrom;
    }

    public void setMessageFrom(int value) {
        mMessageFrom = value;
    }

    public long getMessageID() {
        return mMessageID;
    }

    public void setMessageID(long value) {
        mMessageID = value;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int value) {
        mMessageType = value;
    }

    public ArrayList<Parts> getParts() {
        return mParts;
    }

    public void setParts(ArrayList<Parts> value) {
        mParts = value;
    }

    public long getThreadID() {
        return mThreadID;
    }

    public void setThreadID(long value) {
        mThreadID = value;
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

    public int getUserID() {
        return mUserID;
    }

    public void setUserID(int value) {
        mUserID = value;
    }
}
