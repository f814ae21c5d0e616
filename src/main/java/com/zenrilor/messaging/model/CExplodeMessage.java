/*
 * Mutable data holder for one message record: an id, text content, a delay kept both as text and
 * as milliseconds, a data-message flag, a type, recipient number, creator, channel and thread ids,
 * and creation and update timestamps as strings. Each field is read and written only through its
 * own getter and setter, and toString prints every field. Nothing here validates values or keeps
 * related fields consistent, so whatever fills an instance decides what the fields hold.
 */
package com.zenrilor.messaging.model;

public class CExplodeMessage {
    private long emID;
    private String content;
    private String delay;
    /**
     * delay and delayMillis are separate fields; neither setter converts or updates the other, so
     * callers must keep the two in step themselves.
     */
    private long delayMillis;
    private boolean isDataMessage;



    private int type;
    private String recipientNumber;
    private int createdBy;
    private long channelID;
    private long threadID;
    /**
     * Timestamps are plain strings; no parsing or format check happens in this class.
     */
    private String createdAt;
    private String updatedAt;

    /**
     * Leaves numeric fields at 0, the flag false and every string null until setters fill them.
     */
    public CExplodeMessage() {
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null value prints as 'null' in quotes.
        return "CExplodeMessage{" +
                "emID=" + emID +
                ", content='" + content + '\'' +
                ", delay='" + delay + '\'' +
                ", delayMillis=" + delayMillis +
                ", isDataMessage=" + isDataMessage +
                ", type=" + type +
                ", recipientNumber='" + recipientNumber + '\'' +
                ", createdBy=" + createdBy +
                ", channelID=" + channelID +
                ", threadID=" + threadID +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public long getEmID() {
        return emID;
    }

    /**
     * Sets emID, the value getEmID returns.
     */
    public void setEmID(long id) {
        this.emID = id;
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

    /**
     * Paired with isDataMessage(); the setter name drops the "is" prefix while still writing the
     * isDataMessage field.
     */
    public void setDataMessage(boolean dataMessage) {
        isDataMessage = dataMessage;
    }
}
