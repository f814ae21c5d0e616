/*
 * A plain data holder. Gson maps its public fields to the snake_case keys named in each
 * @SerializedName, so those key strings are the format stored and sent. The getters and setters
 * only read and write the same fields and check nothing. No rule here ties a choice's fields to
 * one another, such as the picture flag to its URL, or the action type to its data.
 */
package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

/**
 * One answer choice of a question being written, as it is stored in the survey data and uploaded
 * with the poll: its text, order (from 1), whether picking it ends the poll or is the right quiz
 * answer, an optional picture, and a stream card action (web link, message or call).
 */
public class ChoiceAnswerModel {
    @SerializedName("choice_text")
    public String answerChoiceText;
    /**
     * A choice's order starts at 1, counting within its question.
     */
    @SerializedName("choice_order")
    public long choiceOrder;
    @SerializedName("end_poll")
    public boolean answerChoiceEndsPoll;
    @SerializedName("is_correct_quiz_answer")
    public boolean correctQuizAnswer;
    /**
     * Nothing here keeps the picture flag and the URL below in agreement; each is set on its own.
     */
    @SerializedName("choice_has_picture")
    public boolean hasPictureInChoice;
    @SerializedName("choice_picture_url")
    public String pictureInChoiceUrl;
    /**
     * Defaults to noneAction, so a choice built without setActionType is stored and sent with that
     * value rather than null.
     */
    @SerializedName("action_type")
    public MultiChoiceAdapter.ActionType actionType = MultiChoiceAdapter.ActionType.noneAction;
    /**
     * Holds the value for the chosen action type, such as the link, message or number.
     */
    @SerializedName("action_data")
    public String actionData;

    public String getAnswerChoiceText() {
        return answerChoiceText;
    }

    public void setAnswerChoiceText(String answerChoiceText) {
        this.answerChoiceText = answerChoiceText;
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }

    public void setChoiceOrder(long choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public boolean isAnswerChoiceEndsPoll() {
        return answerChoiceEndsPoll;
    }

    public void setAnswerChoiceEndsPoll(boolean answerChoiceEndsPoll) {
        this.answerChoiceEndsPoll = answerChoiceEndsPoll;
    }

    public boolean isCorrectQuizAnswer() {
        return correctQuizAnswer;
    }

    public void setCorrectQuizAnswer(boolean correctQuizAnswer) {
        this.correctQuizAnswer = correctQuizAnswer;
    }

    public boolean isHasPictureInChoice() {
        return hasPictureInChoice;
    }

    public void setHasPictureInChoice(boolean hasPictureInChoice) {
        this.hasPictureInChoice = hasPictureInChoice;
    }

    public String getPictureInChoiceUrl() {
        return pictureInChoiceUrl;
    }

    public void setPictureInChoiceUrl(String pictureInChoiceUrl) {
        this.pictureInChoiceUrl = pictureInChoiceUrl;
    }

    public MultiChoiceAdapter.ActionType getActionType() {
        return actionType;
    }

    public void setActionType(MultiChoiceAdapter.ActionType actionType) {
        this.actionType = actionType;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }
}
