package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data model of one graph point
 */
public class GraphHistoryRecord implements Serializable {

    @SerializedName("ts")
    private long ts;
    @SerializedName("val")
    private float val;
    @SerializedName("interest")
    private float interest;
    @SerializedName("engagement")
    private float engagement;
    @SerializedName("daily_text_count_me")
    private float userTextCount;
    @SerializedName("daily_text_count_them")
    private float contactTextCount;
    @SerializedName("daily_emoji_count_me")
    private float userEmojiCount;
    @SerializedName("daily_emoji_count_them")
    private float contactEmojiCount;
    @SerializedName("daily_initiation_score_me")
    private float userInitiationCount;
    @SerializedName("daily_initiation_score_them")
    private float contactInitiationCount;
    @SerializedName("daily_question_count_me")
    private float userQuestionCount;
    @SerializedName("daily_question_count_them")
    private float contactQuestionCount;
    @SerializedName("daily_avg_length_me")
    private float userTextLength;
    @SerializedName("daily_avg_length_them")
    private float contactTextLength;
    @SerializedName("trailing_avg_response_score_me")
    private float userResponseScore;
    @SerializedName("trailing_avg_response_score_them")
    private float contactResponseScore;


    public float getEngagement() {
        return engagement;
    }

    /**
     * Converts the day-based time stamp into milliseconds, compatible with java
     *
     * @return the time stamp in milliseconds
     */
    public Long getTimestamp() {
        // ts counts whole days; 86400000 is the number of milliseconds in a day, so ts 2 gives
        // 172800000.
        return ts * 86400000L;
    }

    public float getBalance() {
        return val;
    }

    public float getInterest() {
        return interest;
    }

    /**
     * Returns a value between 0 and 2 with how balanced the average text length is, 1 being balanced
     *
     * @param min global minimum text length
     * @param max global maximum text length
     * @return text length balance, or 1 if undetermined
     */
    public float getAvgTextLengthBalance(float min, float max) {
        return calcScore(contactTextLength, userTextLength, min, max);
    }

    /**
     * Returns a value between 0 and 2 with how balanced the text count is, 1 being balanced
     *
     * @param min global minimum mean text count density
     * @param max global maximum text count density
     * @return text count balance, or 1 if undetermined
     */
    public float getTextCountBalance(float min, float max) {
        return calcScore(contactTextCount, userTextCount, min, max);
    }

    public float getQuestionCountBalance(float min, float max) {
        return calcScore(contactQuestionCount, userQuestionCount, min, max);
    }

    public float getEmojiCountBalance(float min, float max) {
        return calcScore(contactEmojiCount, userEmojiCount, min, max);
    }

    public float getInitiation(float min, float max) {
        return calcScore(contactInitiationCount, userInitiationCount, min, max);
    }

    public float getResponseScore(float min, float max) {
        return calcScore(contactResponseScore, userResponseScore, min, max);
    }

    /**
     * Scales both values into min..max, then returns 2*them/(them+us). Example: min 0, max 10,
     * contact 6, user 2 gives 0.6 and 0.2, so the score is 1.5.
     */
    private float calcScore(float contactVal, float userVal, float min, float max) {
        float range = max - min;
        float them = (contactVal - min) / range;
        float us = (userVal - min) / range;
        // A zero range or zero sum gives NaN, which becomes 1, the balanced value; a zero sum with
        // a nonzero numerator gives infinity instead.
        return ignoreNaN(2 * them / (them + us));
    }

    private float ignoreNaN(float score) {
        return Float.isNaN(score) ? 1.0f : score;
    }

    public float getInitiationMe() {
        return userInitiationCount;
    }

    public float getInitiationThem() {
        return contactInitiationCount;
    }

    public float getTextCountMe() {
        return userTextCount;
    }

    public float getTextCountThem() {
        return contactTextCount;
    }

    public float getEmojiCountMe() {
        return userEmojiCount;
    }

    public float getEmojiCountThem() {
        return contactEmojiCount;
    }

    public float getTextLengthMe() {
        return userTextLength;
    }

    public float getTextLengthThem() {
        return contactTextLength;
    }

    public float getResponseScoreMe() {
        return userResponseScore;
    }

    public float getResponseScoreThem() {
        return contactResponseScore;
    }

    public float getQuestionCountMe() {
        return userQuestionCount;
    }

    public float getQuestionCountThem() {
        return contactQuestionCount;
    }

}
