/*
 * Models a poll as Gson parses it: title, two type flags, an id, an in-house type string, a
 * credits-per-response value and its list of Questions. Every field has a getter and setter, so
 * code can also build or adjust polls by hand after parsing. compareTo sorts polls by ascending
 * pollId, and Serializable lets a whole poll, questions included, travel between components.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Poll implements Serializable, Comparable<Poll> {

    @SerializedName("poll_title")
    private String pollTitle;

    @SerializedName("is_connect_mei_poll")
    private boolean isConnectMeiPoll;

    @SerializedName("is_in_house_questionnaire")
    private boolean isInHouseQuestionnaire;

    @SerializedName("poll_id")
    private long pollId;

    @SerializedName("poll_in_house_type")
    private String pollInHouseType;

    /**
     * Kept as a String exactly as the JSON delivers it; nothing here converts it to a number.
     */
    @SerializedName("credits_per_response")
    private String creditsPerResponse;

    /**
     * Null when the JSON has no questions key; the list is neither copied nor sorted here, so
     * ordering by questionOrder is left to callers.
     */
    @SerializedName("questions")
    private ArrayList<Questions> questions;

    public String getPollTitle() {
        return pollTitle;
    }

    public void setPollTitle(String pollTitle) {
        this.pollTitle = pollTitle;
    }

    public boolean isConnectMeiPoll() {
        return isConnectMeiPoll;
    }

    public void setConnectMeiPoll(boolean connectMeiPoll) {
        isConnectMeiPoll = connectMeiPoll;
    }

    public boolean isInHouseQuestionnaire() {
        return isInHouseQuestionnaire;
    }

    public void setInHouseQuestionnaire(boolean inHouseQuestionnaire) {
        isInHouseQuestionnaire = inHouseQuestionnaire;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    public ArrayList<Questions> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Questions> questions) {
        this.questions = questions;
    }

    @Override
    public int compareTo(Poll poll) {
        if (this.getPollId() < poll.getPollId()) {
            return -1;
        } else if (this.getPollId() > poll.getPollId()) {
            return 1;
        }
        return 0;
    }

    public String getPollInHouseType() {
        return pollInHouseType;
    }

    public void setPollInHouseType(String pollInHouseType) {
        this.pollInHouseType = pollInHouseType;
    }

    public String getCreditsPerResponse() {
        return creditsPerResponse;
    }

    public void setCreditsPerResponse(String creditsPerResponse) {
        this.creditsPerResponse = creditsPerResponse;
    }
}
