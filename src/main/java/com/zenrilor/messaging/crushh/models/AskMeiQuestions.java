/*
 * Gson-mapped question with an id, cost, description and text, which are read-only after parsing.
 * The public no-argument constructor lets it be created empty. Instances sort by ascending
 * question id.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AskMeiQuestions implements Serializable, Comparable<AskMeiQuestions> {
    @SerializedName("id")
    private long questionId;
    @SerializedName("cost")
    private double questionCost;
    @SerializedName("description")
    private String questionDescription;
    @SerializedName("question_text")
    private String questionText;

    public AskMeiQuestions(){}

    @Override
    public int compareTo(AskMeiQuestions o) {
        // Example: ids 3 and 7 give -1, ids 7 and 3 give 1, and equal ids give 0. The values are
        // compared, not subtracted, so no long-to-int overflow can occur.
        if (getQuestionId()<o.getQuestionId()) {
            return -1;
        }
        if (getQuestionId()>o.getQuestionId()) {
            return 1;
        }
        return 0;
    }

    public long getQuestionId() {
        return questionId;
    }

    public double getQuestionCost() {
        return questionCost;
    }

    public String getQuestionDescription() {
        return questionDescription;
    }

    public String getQuestionText() {
        return questionText;
    }
}
