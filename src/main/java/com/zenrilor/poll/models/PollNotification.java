/*
 * Holds the terms of a poll notification: expiry time as a string, required responses, amount
 * paid, credits per response, bid type and winner pool. Unlike the other models, it is built
 * through a constructor that takes every field, and it declares no no-argument constructor. Its
 * numeric values are floats, while their setters take int.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PollNotification
 */
public class PollNotification implements Serializable {

    @SerializedName("poll_expiry_time")
    private String pollExpiryTime;

    @SerializedName("number_of_responses_required")
    private float numberOfResponsesRequired;

    @SerializedName("amount_paid_for_poll")
    private float amountPaidForPoll;

    @SerializedName("credits_per_response")
    private float creditsPerResponse;

    @SerializedName("bid_type")
    private String bidType;

    @SerializedName("winner_pool")
    private float winnerPoll;

    /**
     * Apart from deserialization, this constructor is the only path that can store fractional
     * numeric values.
     */
    public PollNotification(String pollExpiryTime, float numberOfResponsesRequired, float amountPaidForPoll, float creditsPerResponse, String bidType, float winnerPoll) {
        this.pollExpiryTime = pollExpiryTime;
        this.numberOfResponsesRequired = numberOfResponsesRequired;
        this.amountPaidForPoll = amountPaidForPoll;
        this.creditsPerResponse = creditsPerResponse;
        this.bidType = bidType;
        this.winnerPoll = winnerPoll;
    }

    public String getPollExpiryTime() {
        return pollExpiryTime;
    }

    public void setPollExpiryTime(String pollExpiryTime) {
        this.pollExpiryTime = pollExpiryTime;
    }

    public float getNumberOfResponsesRequired() {
        return numberOfResponsesRequired;
    }

    /**
     * This and the other numeric setters accept an int that widens to float, so setting 3 stores
     * 3.0f. A value such as 2.5 can only arrive through the constructor or parsing.
     */
    public void setNumberOfResponsesRequired(int numberOfResponsesRequired) {
        this.numberOfResponsesRequired = numberOfResponsesRequired;
    }

    public float getAmountPaidForPoll() {
        return amountPaidForPoll;
    }

    public void setAmountPaidForPoll(int amountPaidForPoll) {
        this.amountPaidForPoll = amountPaidForPoll;
    }

    public float getCreditsPerResponse() {
        return creditsPerResponse;
    }

    public void setCreditsPerResponse(int creditsPerResponse) {
        this.creditsPerResponse = creditsPerResponse;
    }

    public String getBidType() {
        return bidType;
    }

    public void setBidType(String bidType) {
        this.bidType = bidType;
    }

    public float getWinnerPoll() {
        return winnerPoll;
    }

    public void setWinnerPoll(int winnerPoll) {
        this.winnerPoll = winnerPoll;
    }
}
