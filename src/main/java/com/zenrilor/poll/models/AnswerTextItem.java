/*
 * Model of one answer text with a winner flag, filled by Gson from answer_text and winner. It is
 * Serializable, which Java serialization of a ChoicesItem holding a list of these requires.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnswerTextItem implements Serializable {

    @SerializedName("answer_text")
    private String answerText;

    @SerializedName("winner")
    private boolean winner;

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public boolean isWinner() {
        return winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }
}
