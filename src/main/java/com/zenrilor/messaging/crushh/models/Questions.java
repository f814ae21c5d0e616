/*
 * Represents one poll question parsed by Gson: text, type, picture details, a list of Choices and
 * order numbers linking it to a parent question and parent choice. It is read-only after parsing,
 * exposing getters only. Questions sort by questionOrder, not by questionId.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Questions implements Serializable, Comparable<Questions> {

    @SerializedName("question_id")
    private long questionId;

    @SerializedName("question_order")
    private long questionOrder;

    @SerializedName("question_text")
    private String questionText;

    @SerializedName("question_type")
    private String questionType;

    @SerializedName("show_choices_only")
    private boolean showChoicesOnly;

    /**
     * Both parent links are stored as order numbers, not ids, and are 0 when their keys are
     * absent.
     */
    @SerializedName("parent_question_order")
    private long parentQuestionOrder;

    @SerializedName("parent_choice_order")
    private long parentChoiceOrder;

    @SerializedName("question_has_picture")
    private boolean questionHasPicture;

    @SerializedName("question_picture_url")
    private String questionPictureUrl;

    @SerializedName("choices")
    private ArrayList<Choices> choices;

    public long getParentQuestionOrder() {
        return parentQuestionOrder;
    }

    public long getParentChoiceOrder() {
        return parentChoiceOrder;
    }

    public boolean isQuestionHasPicture() {
        return questionHasPicture;
    }

    public boolean isShowChoicesOnly() {
        return showChoicesOnly;
    }

    public String getQuestionPictureUrl() {
        return questionPictureUrl;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getQuestionType() {
        return questionType;
    }

    public ArrayList<Choices> getChoices() {
        return choices;
    }

    /**
     * Two questions sharing an order compare 0 even with different ids; a stable sort such as
     * Collections.sort then keeps their incoming order.
     */
    @Override
    public int compareTo(Questions questions) {
        if (this.getQuestionOrder() < questions.getQuestionOrder()) {
            return -1;
        } else if (this.getQuestionOrder() > questions.getQuestionOrder()) {
            return 1;
        }
        return 0;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }
}
