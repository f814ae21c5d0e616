/*
 * Mutable data holder for one message record that also carries the Uri of the stored message. It
 * keeps an id, text content, a delay as both text and milliseconds, a type, recipient number,
 * creator, channel and thread ids, creation and update timestamp strings, and a data-message flag.
 * Every field is accessed only through a getter and setter pair, none of which validates or
 * derives anything, and toString prints all fields.
 */
package com.zenrilor.messaging.model;

import android.net.Uri;

public class DisappearingMessage {
    private long dmID;
    private String content;
    private String delay;
    /**
     * Set only through setMessageUri; stays null until a caller supplies it.
     */
    private Uri messageUri;
    private int type;
    private String recipientNumber;
    private int createdBy;
    private long channelID;
    private long threadID;
    private String createdAt;
    private String updatedAt;
    /**
     * Independent of delay: setting either one does not change the other, so both must be set to
     * agree.
     */
    private long delayMillis;
    private boolean isDataMessage;

    /**
     * Leaves numbers at 0, the flag false, and strings and messageUri null.
     */
    public DisappearingMessage() {
    }

    @Override
    public String toString() {
        // messageUri is printed with Uri's own toString and no quotes, while string fields are
        // quoted.
        return "DisappearingMessage{" +
                "dmID=" + dmID +
                ", content='" + content + '\'' +
                ", delay='" + delay + '\'' +
                ", messageUri=" + messageUri +
                ", type=" + type +
                ", recipientNumber='" + recipientNumber + '\'' +
                ", createdBy=" + createdBy +
                ", channelID=" + channelID +
                ", threadID=" + threadID +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", delayMillis=" + delayMillis +
                ", isDataMessage=" + isDataMessage +
                '}';
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * getEmID and setEmID read and write the dmID field.
     */
    public long getEmID() {
        return dmID;
    }

    public void setEmID(long id) {
        this.dmID = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRecipientNumber() {
        return recipientNumber;
    }

    public void setRecipientNumber(String recipientNumber) {
        this.recipientNumber = recipientNumber;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isDataMessage() {
        return isDataMessage;
    }

    public void setDataMessage(boolean dataMessage) {
        isDataMessage = dataMessage;
    }

    /**
     * Stores the reference as given; no copy or check is made.
     */
    public void setMessageUri(Uri messageUri) {
        this.messageUri = messageUri;
    }

    public Uri getMessageUri() {
        return messageUri;
    }
}
