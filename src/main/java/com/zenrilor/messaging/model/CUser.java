/*
 * Carries one user's profile and account data as a plain serializable bean. Every field has a
 * getter and setter that store and return the value as given, with no checks, copying or derived
 * values. Unset fields keep Java defaults: strings are null, ints and longs are 0, and the
 * direct-message flag is false until a setter runs. No serialVersionUID is declared, so the
 * computed one changes whenever a field is added, removed or retyped. Data serialized before such
 * a change then no longer reads back.
 */
package com.zenrilor.messaging.model;

import java.io.Serializable;

/** A Mei user: the app's own user or a contact who uses Mei (a row of ContactsDatabase's users table). */
public class CUser implements Serializable {

    /**
     * Kept as an int, not a boolean; the values it takes are set by callers and are not checked
     * here.
     */
    private int mActiveUser;
    private String mApiKey;
    private String mAppPlatform;
    private String mAppVersion;
    private String mBucketID;
    private String mCity;
    /**
     * A long, unlike mUserID, which is an int, so only this id can hold values beyond
     * 2,147,483,647.
     */
    private long mContactID;
    private String mCountry;
    /**
     * The creation and update times are plain strings that this class never parses or compares, so
     * their format is whatever the caller writes.
     */
    private String mCreatedAt;
    /**
     * False until setDMEnabled is called, and read through isDMEnabled rather than a get method.
     */
    private boolean mDMEnabled;
    private String mDescription;
    private String mEmail;
    private String mEncryptedHash;
    private String mFCMID;
    private String mGender;
    private String mGeo;
    private String mName;
    private String mNumber;
    private String mPassword;
    private String mProfileImage;
    private String mPublicKey;
    private String mState;
    /**
     * An int with no range checked here; getStatus returns any value a caller sets unchanged.
     */
    private int mStatus;
    private String mUTC;
    private String mUpdatedAt;
    /**
     * An int, so ids above 2,147,483,647 cannot be stored without the caller narrowing them.
     */
    private int mUserID;
    private String mUserIdHash;
    private String mUserName;

    public int getActiveUser() {
        return mActiveUser;
    }

    public void setActiveUser(int value) {
        mActiveUser = value;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String value) {
        mApiKey = value;
    }

    public String getAppPlatform() {
        return mAppPlatform;
    }

    public void setAppPlatform(String value) {
        mAppPlatform = value;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String value) {
        mAppVersion = value;
    }

    public String getBucketID() {
        return mBucketID;
    }

    public void setBucketID(String value) {
        mBucketID = value;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String value) {
        mCity = value;
    }

    public long getContactID() {
        return mContactID;
    }

    public void setContactID(long value) {
        mContactID = value;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String value) {
        mCountry = value;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String value) {
        mCreatedAt = value;
    }

    /**
     * Returns the stored boolean; there is no third state, so an unset flag and a false one look
     * the same.
     */
    public boolean isDMEnabled() {
        return mDMEnabled;
    }

    public void setDMEnabled(boolean value) {
        mDMEnabled = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String value) {
        mEmail = value;
    }

    public String getEncryptedHash() {
        return mEncryptedHash;
    }

    public void setEncryptedHash(String value) {
        mEncryptedHash = value;
    }

    public String getFCMID() {
        return mFCMID;
    }

    public void setFCMID(String value) {
        mFCMID = value;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String value) {
        mGender = value;
    }

    public String getGeo() {
        return mGeo;
    }

    public void setGeo(String value) {
        mGeo = value;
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

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String value) {
        mPassword = value;
    }

    public String getProfileImage() {
        return mProfileImage;
    }

    public void setProfileImage(String value) {
        mProfileImage = value;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String value) {
        mPublicKey = value;
    }

    public String getState() {
        return mState;
    }

    public void setState(String value) {
        mState = value;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int value) {
        mStatus = value;
    }

    public String getUTC() {
        return mUTC;
    }

    public void setUTC(String value) {
        mUTC = value;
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

    public String getUserIdHash() {
        return mUserIdHash;
    }

    public void setUserIdHash(String value) {
        mUserIdHash = value;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String value) {
        mUserName = value;
    }
}
