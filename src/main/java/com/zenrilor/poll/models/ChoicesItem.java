/*
 * Model of one poll choice that Gson fills from server JSON, plus client-side fields for count,
 * percentage and selection. Instances sort by choiceOrder through compareTo, so Collections.sort
 * on a list puts lower orders first. Several fields are public, so other code can change them
 * without going through the setters.
 */
package com.zenrilor.poll.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Choice Item
 */
public class ChoicesItem implements Serializable, Comparable<ChoicesItem> {

    /**
     * Set from is_correct_quiz_answer and kept apart from isWinner, which comes from the winner
     * key, so a choice can carry either flag on its own.
     */
    @SerializedName("is_correct_quiz_answer")
    private boolean quizWinner;

    @SerializedName("winner")
    private boolean isWinner;

    /**
     * getAnswerTextList returns this stored list itself, so changes made by callers alter this
     * choice.
     */
    @SerializedName("answer_text")
    private ArrayList<AnswerTextItem> answerTextList;

    @SerializedName("respondents")
    public ArrayList<RespondentsItem> respondents;

    @SerializedName("choice_text")
    public String choiceText;

    @SerializedName("choice_id")
    private int choiceId;

    @SerializedName("choice_order")
    private int choiceOrder;

    /**
     * choiceCount and choicePercent have no JSON key annotation; they are filled through their
     * setters or by direct writes to these public fields.
     */
    public int choiceCount;

    public float choicePercent;

    @SerializedName("sum")
    public int sum;

    @SerializedName("choice_has_picture")
    private boolean hasChoicePicture;

    @SerializedName("choice_picture_url")
    private String choicePictureUrl;

    /**
     * Local selection state with no JSON key; each new instance starts as false.
     */
    private boolean isSelected = false;

    public boolean isQuizWinner() {
        return quizWinner;
    }

    public void setQuizWinner(boolean quizWinner) {
        this.quizWinner = quizWinner;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean winner) {
        isWinner = winner;
    }

    public void setRespondents(ArrayList<RespondentsItem> respondents) {
        this.respondents = respondents;
    }

    public void setChoiceOrder(int choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public void setChoiceId(int choiceId) {
        this.choiceId = choiceId;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public ArrayList<AnswerTextItem> getAnswerTextList() {
        return answerTextList;
    }

    public void setAnswerTextList(ArrayList<AnswerTextItem> answerTextList) {
        this.answerTextList = answerTextList;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public ArrayList<RespondentsItem> getRespondents() {
        return respondents;
    }

    public String getChoiceText() {
        return choiceText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public int getChoiceOrder() {
        return choiceOrder;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public int getChoiceCount() {
        return choiceCount;
    }

    public void setChoiceCount(int choiceCount) {
        this.choiceCount = choiceCount;
    }

    public float getChoicePercent() {
        return choicePercent;
    }

    public int getSum() {
        return sum;
    }

    public void setChoicePercent(float choicePercent) {
        this.choicePercent = choicePercent;
    }

    public boolean isHasChoicePicture() {
        return hasChoicePicture;
    }

    public void setHasChoicePicture(boolean hasChoicePicture) {
        this.hasChoicePicture = hasChoicePicture;
    }

    public String getChoicePictureUrl() {
        return choicePictureUrl;
    }

    public void setChoicePictureUrl(String choicePictureUrl) {
        this.choicePictureUrl = choicePictureUrl;
    }

    @Override
    public int compareTo(ChoicesItem choicesItem) {
        // Compares with < and > rather than subtracting, so orders near Integer.MIN_VALUE or
        // MAX_VALUE cannot overflow. Example: order 2 against 5 gives -1, and 5 against 2 gives 1.
        // Equal orders give 0, so a stable sort such as Collections.sort keeps them in their input
        // order.
        if (getChoiceOrder() < choicesItem.getChoiceOrder()) {
            return -1;
        }
        if (getChoiceOrder() > choicesItem.getChoiceOrder()) {
            return 1;
        }
        return 0;
    }
}
