/*
 * The serialized names are the JSON keys Gson reads and writes. The setters let a caller fill in
 * all three ids before the list is serialized. Being Serializable, an item can also be put into an
 * Intent or Bundle extra.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A winning answer of a poll question, as stored locally and uploaded in {"winners": [...]}. A
 * free-text answer has choice id -1.
 */
public class WinnersItem implements Serializable {
    /**
     * This id is an int, while the other two ids are longs.
     */
    @SerializedName("choice_id")
    private int choiceId;
    @SerializedName("question_id")
    private long questionId;
    @SerializedName("answer_id")
    private long answerId;

    public int getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(int choiceId) {
        this.choiceId = choiceId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public long getAnswerId() {
        return answerId;
    }

    public void setAnswerId(long answerId) {
        this.answerId = answerId;
    }
}
