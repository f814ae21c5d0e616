/*
 * Serializable holder of one contact's values, with a getter and a setter per field. No setter
 * checks or converts anything, and unset fields stay 0, false or null.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A phone contact as Mei's server knows it (a row of ContactsDatabase's contacts table). */
public class CContact implements Serializable {
    /**
     * Two long ids kept side by side; setting one never changes the other.
     */
    private long mCID;
    private long mContactID;
    /**
     * An int with no range enforced here.
     */
    private int mContactType;
    /**
     * Times stay strings with no parsing.
     */
    private String mCreatedAt;
    private String mDescription;
    /**
     * Stored as given; this class never computes it from the number fields.
     */
    private String mHashedNumber;
    /**
     * The member and sync markers are ints, not booleans, and nothing limits them to 0 or 1.
     */
    private int mIsMember;
    private int mIsSync;
    private String mLabel;
    private String mName;
    /**
     * Number, code, country and raw number are four independent strings; changing one leaves the
     * others as they were.
     */
    private String mNumber;
    private String mNumberCode;
    private String mNumberCountry;
    private String mRawNumber;
    /**
     * Ints here, unlike the long ids above.
     */
    private int mRecipientID;
    private String mUpdatedAt;
    /**
     * The only boolean field, read through isUploaded; false until set.
     */
    private boolean mUploaded;
    private int mUserID;
    /**
     * Held as a string and never loaded here.
     */
    private String mUserImage;

    public long getCID() {
        return mCID;
    }

    public void setCID(long value) {
        mCID = value;
    }

    public long getContactID() {
        return mContactID;
    }

    public void setContactID(long value) {
        mContactID = value;
    }

    public int getContactType() {
        return mContactType;
    }

    public void setContactType(int value) {
        mContactType = value;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String value) {
        mCreatedAt = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public String getHashedNumber() {
        return mHashedNumber;
    }

    public void setHashedNumber(String value) {
        mHashedNumber = value;
    }

    public int getIsMember() {
        return mIsMember;
    }

    public void setIsMember(int value) {
        mIsMember = value;
    }

    public int getIsSync() {
        return mIsSync;
    }

    public void setIsSync(int value) {
        mIsSync = value;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String value) {
        mLabel = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String value) {
        mNumber = value;
    }

    public String getNumberCode() {
        return mNumberCode;
    }

    public void setNumberCode(String value) {
        mNumberCode = value;
    }

    public String getNumberCountry() {
        return mNumberCountry;
    }

    public void setNumberCountry(String value) {
        mNumberCountry = value;
    }

    public String getRawNumber() {
        return mRawNumber;
    }

    public void setRawNumber(String value) {
        mRawNumber = value;
    }

    public int getRecipientID() {
        return mRecipientID;
    }

    public void setRecipientID(int value) {
        mRecipientID = value;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String value) {
        mUpdatedAt = value;
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    public void setUploaded(boolean value) {
        mUploaded = value;
    }

    public int getUserID() {
        return mUserID;
    }

    public void setUserID(int value) {
        mUserID = value;
    }

    public String getUserImage() {
        return mUserImage;
    }

    public void setUserImage(String value) {
        mUserImage = value;
    }
}
