/*
 * Model of one poll or quiz entry in a list, filled by Gson from the annotated keys. Dates are
 * kept as the raw strings received, with no parsing here. Two derived checks, isWinnersRewarded
 * and hasPrize, turn the nullable rewarded flag and the bid type into plain booleans for callers.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Poll Item
 */
public class PollItem implements Serializable {

    /**
     * Public labels naming kinds of poll, available to other classes as constants.
     */
    public static final String POLL_TYPE = "poll";
    public static final String QUIZ_TYPE = "quiz";
    public static final String CHAT_BOT_SMS_TYPE = "chatbot";
    public static final String AD_CAMPAIGN_TYPE = "campaign";

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("rejected_date")
    private String rejectedDate;

    @SerializedName("approved_date")
    private String approveDate;

    @SerializedName("status")
    private String status;

    /**
     * Besides its getter, bidType feeds hasPrize below.
     */
    @SerializedName("bid_type")
    private String bidType;

    /**
     * Raw creator_or_respondent value, stored as received.
     */
    @SerializedName("creator_or_respondent")
    private String participationType;

    @SerializedName("poll_id")
    private int pollId;

    @SerializedName("is_sms_poll")
    private boolean smsType;

    @SerializedName("is_connect_mei_poll")
    private boolean isConnectMeiPoll;

    @SerializedName("opened_date")
    private String openedDate;

    @SerializedName("closed_date")
    private String closedDate;

    @SerializedName("created_date")
    private String createdDate;

    /**
     * numberOfRespondents, winningChoicePercent and winnersRewarded are boxed types, so a key
     * absent from the JSON leaves them null. The getters for the first two pass that null through,
     * so callers must check it before unboxing.
     */
    @SerializedName("number_of_respondents")
    private Integer numberOfRespondents;

    @SerializedName("winning_choice_text")
    private String winningChoiceText;

    @SerializedName("winning_choice_percent")
    private Double winningChoicePercent;

    @SerializedName("winners_rewarded")
    private Boolean winnersRewarded;

    @SerializedName("campaign_type")
    private String campaignType;

    public String getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(String campaignType) {
        this.campaignType = campaignType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setClosedDate(String closedDate) {
        this.closedDate = closedDate;
    }

    public String getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(String approveDate) {
        this.approveDate = approveDate;
    }

    public boolean isConnectMeiPoll() {
        return isConnectMeiPoll;
    }

    public void setConnectMeiPoll(boolean connectMeiPoll) {
        isConnectMeiPoll = connectMeiPoll;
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

    public void setOpenedDate(String openedDate) {
        this.openedDate = openedDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSmsType(boolean smsType) {
        this.smsType = smsType;
    }

    public String getClosedDate() {
        return closedDate;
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

    public String getOpenedDate() {
        return openedDate;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSmsType() {
        return smsType;
    }

    public String getStatus() {
        return status;
    }

    public Integer getNumberOfRespondents() {
        return numberOfRespondents;
    }

    public String getWinningChoiceText() {
        return winningChoiceText;
    }

    public Double getWinningChoicePercent() {
        return winningChoicePercent;
    }

    public boolean isWinnersRewarded() {
        // A null flag counts as false instead of throwing on unboxing: null, false and true map to
        // false, false and true.
        return winnersRewarded != null && winnersRewarded;
    }

    public String getBidType() {
        return bidType;
    }

    public boolean hasPrize() {
        // True when winners were rewarded or the bid type is "winner" in any case. Calling
        // equalsIgnoreCase on the literal makes a null bidType give false. Example: a null flag
        // with bidType "Winner" gives true, and a false flag with a null bidType gives false.
        return isWinnersRewarded() || "winner".equalsIgnoreCase(bidType);
    }
}
