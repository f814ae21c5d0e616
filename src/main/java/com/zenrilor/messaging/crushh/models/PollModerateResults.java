/*
 * Holds the moderation outcome for one poll as Gson reads it: status, title, id, rejection reason,
 * whether a winner was selected and a bid type. Instances are Serializable and sort by ascending
 * pollId.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollModerateResults implements Serializable, Comparable<PollModerateResults> {

    /**
     * Java names differ from the JSON keys here: status reads poll_moderation_status and title
     * reads poll_title, so renaming the field needs no JSON change but renaming the key does.
     */
    @SerializedName("poll_moderation_status")
    private String status;

    @SerializedName("poll_title")
    private String title;

    @SerializedName("poll_id")
    private long pollId;

    @SerializedName("rejection_reason")
    private String rejectionReason;

    @SerializedName("winner_selected")
    private boolean winnerSelected;

    @SerializedName("bid_type")
    private String bidType;

    public String getBidType() {
        return bidType;
    }

    public void setBidType(String bidType) {
        this.bidType = bidType;
    }

    public boolean isWinnerSelected() {
        return winnerSelected;
    }

    public void setWinnerSelected(boolean winnerSelected) {
        this.winnerSelected = winnerSelected;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    /**
     * Two results for the same pollId compare 0, so a TreeSet would keep only one of them and a
     * sorted list cannot order them further.
     */
    @Override
    public int compareTo(PollModerateResults pollModerateResults) {
        if (this.getPollId() < pollModerateResults.getPollId()) {
            return -1;
        } else if (this.getPollId() > pollModerateResults.getPollId()) {
            return 1;
        }
        return 0;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }
}
