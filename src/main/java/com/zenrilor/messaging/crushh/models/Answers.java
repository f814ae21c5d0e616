/*
 * Gson-mapped answer to a question, holding question and choice ids, answer text, a status string
 * and an order value. Choice id, text and status have setters but no getters in this class.
 * Instances sort by answerOrder.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Answers implements Serializable, Comparable<Answers> {

    @SerializedName("question_id")
    private long questionId;

    @SerializedName("choice_id")
    private long choice_id;

    @SerializedName("answer_text")
    private String answer_text;

    @SerializedName("status")
    private String status;

    @SerializedName("answer_order")
    private long answerOrder;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setChoice_id(long choice_id) {
        this.choice_id = choice_id;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    @Override
    public int compareTo(Answers answers) {
        // Sorts in ascending answerOrder, so orders 2 and 5 give -1, and equal orders give 0.
        // Comparing the values instead of subtracting them keeps the result right for any long
        // values, which casting the difference to int would not.
        if (getAnswerOrder() < answers.getAnswerOrder()) {
            return -1;
        }
        if (getAnswerOrder() > answers.getAnswerOrder()) {
            return 1;
        }
        return 0;
    }

    public long getAnswerOrder() {
        return answerOrder;
    }

    public void setAnswerOrder(long answerOrder) {
        this.answerOrder = answerOrder;
    }
}
