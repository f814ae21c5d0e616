/*
 * Model of one follow-on discussion tied to a poll, filled by Gson from the annotated keys, with
 * every date kept as the raw string received. It records creator and recipient user ids, the
 * recipient nickname and the creator_or_recipient value. followNumber and threadId carry no key
 * annotation and are set through their setters.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PollDiscussionsItem
 */
public class PollDiscussionsItem implements Serializable {

    @SerializedName("recipient_nickname")
    private String nickName;

    @SerializedName("rejected_date")
    private String rejectedDate;

    @SerializedName("approved_date")
    private String approvedDate;

    @SerializedName("poll_title")
    private String title;

    @SerializedName("follow_on_discussion_status")
    private String status;

    @SerializedName("recipient_id")
    private String recipientId;

    @SerializedName("creator_user_id")
    private String creatorUserId;

    @SerializedName("recipient_user_id")
    private String recipientUserId;

    @SerializedName("ended_date")
    private String endedDate;

    /**
     * Filled from creator_or_recipient and stored as the raw string, with no check against fixed
     * values here.
     */
    @SerializedName("creator_or_recipient")
    private String participationType;

    /**
     * Unlike the user ids, which are strings, the poll id is an int, so a missing key leaves it at
     * 0 rather than null.
     */
    @SerializedName("poll_id")
    private int pollId;

    @SerializedName("created_date")
    private String createdDate;

    private String followNumber;

    private String threadId;

    public String getFollowNumber() {
        return followNumber;
    }

    public void setFollowNumber(String followNumber) {
        this.followNumber = followNumber;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public String getRecipientUserId() {
        return recipientUserId;
    }

    public void setRecipientUserId(String recipientUserId) {
        this.recipientUserId = recipientUserId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setEndedDate(String endedDate) {
        this.endedDate = endedDate;
    }

    public String getApprovedDate() {
        return approvedDate;
    }

    /**
     * The parameter is named approveDate but it writes approvedDate, the field mapped from
     * approved_date.
     */
    public void setApprovedDate(String approveDate) {
        this.approvedDate = approveDate;
    }

    public String getParticipationType() {
        return participationType;
    }

    public void setParticipationType(String participationType) {
        this.participationType = participationType;
    }

    public void setRejectedDate(String rejectedDate) {
        this.rejectedDate = rejectedDate;
    }

    public void setPollId(int pollId) {
        this.pollId = pollId;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEndedDate() {
        return endedDate;
    }

    public String getRejectedDate() {
        return rejectedDate;
    }

    public int getPollId() {
        return pollId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }
}
