/*
 * Gson-mapped choice for a question: an id, text, order, an end-poll flag, an optional picture
 * URL, and an action type with its data string. toString yields just the text. Instances sort by
 * choiceOrder.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import java.io.Serializable;

public class Choices implements Serializable, Comparable<Choices> {

    @SerializedName("choice_id")
    private long choiceId;

    @SerializedName("choice_text")
    private String choiceText;

    @SerializedName("end_poll")
    private boolean endPoll;

    @SerializedName("action_data")
    private String actionData;

    @SerializedName("choice_order")
    private long choiceOrder;

    @SerializedName("choice_has_picture")
    private boolean choiceHasPicture;

    @SerializedName("choice_picture_url")
    private String choicePictureUrl;

    /**
     * When the JSON has no action_type key, the field initializer leaves noneAction in place, so
     * callers get a non-null default in that case.
     */
    @SerializedName("action_type")
    private MultiChoiceAdapter.ActionType actionType = MultiChoiceAdapter.ActionType.noneAction;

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

    /**
     * Only getters exist for the picture flag, picture URL and order, so these values come only
     * from parsing.
     */
    public boolean isChoiceHasPicture() {
        return choiceHasPicture;
    }

    public String getChoicePictureUrl() {
        return choicePictureUrl;
    }

    public long getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(long choiceId) {
        this.choiceId = choiceId;
    }

    public String getChoiceText() {
        return choiceText;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public boolean isEndPoll() {
        return endPoll;
    }

    public void setEndPoll(boolean endPoll) {
        this.endPoll = endPoll;
    }

    @Override
    public String toString() {
        // Concatenation with an empty string turns a null choiceText into the text "null" instead
        // of throwing.
        return "" + choiceText;
    }

    @Override
    public int compareTo(Choices choices) {
        // Ascending by choiceOrder: orders 1 and 4 give -1, and equal orders give 0. Comparing
        // instead of subtracting avoids overflow when the long difference is narrowed to int.
        if (getChoiceOrder() < choices.getChoiceOrder()) {
            return -1;
        }
        if (getChoiceOrder() > choices.getChoiceOrder()) {
            return 1;
        }
        return 0;
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }
}
