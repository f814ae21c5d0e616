/*
 * A serializable question model. Gson writes its public fields under the names in @SerializedName
 * and skips the transient picture part. A new question starts as multiple choice, with an empty
 * choice list and both parent orders at -1, meaning it has no parent question. The choice list has
 * a getter but no setter, so callers add, remove and reorder choices in that same list in place.
 * Only textCorrectAnswer, the parent orders and the part have setters without matching getters
 * here.
 */
package com.zenrilor.surveyui.models;

import com.google.gson.annotations.SerializedName;
import com.zenrilor.messaging.crushh.models.Parts;

import java.util.ArrayList;

/**
 * One question being written in the survey creator, as it is stored in the survey data and
 * uploaded with the poll. Orders count from 1; a question reached only through a choice of an
 * earlier one names that question and choice as its parent.
 */
public class QuestionModel {
    /**
     * The two values written to question_type. A new question starts with the first one.
     */
    public static final String MUTIPLE_CHOICE = "choice";
    public static final String FREE_FORM = "free_form";

    @SerializedName("question_text")
    public String questionText;
    @SerializedName("question_type")
    public String questionType = MUTIPLE_CHOICE;
    @SerializedName("question_order")
    public long questionOrder;
    /**
     * The getter hands out this same list, so edits through it change the model directly.
     */
    @SerializedName("choices")
    public ArrayList<ChoiceAnswerModel> multiChoiceAnswers = new ArrayList<>();
    /**
     * The expected text answer, when there is one; it has only a setter here.
     */
    @SerializedName("text_correct_answer")
    public String textCorrectAnswer;
    @SerializedName("question_has_picture")
    public boolean hasPictureInQuestion;
    @SerializedName("question_picture_url")
    public String pictureInQuestionUrl;
    /**
     * -1 for both parent fields means the question is not reached through a choice of an earlier
     * one. A question reached that way has both fields set.
     */
    @SerializedName("parent_question_order")
    public int parentQuestionOrder = -1;
    @SerializedName("parent_choice_order")
    public int parentChoiceOrder = -1;
    /** A picture picked from the device; it is uploaded on its own, not in the JSON. */
    public transient Parts part;

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }

    public void setQuestionOrder(long questionOrder) {
        this.questionOrder = questionOrder;
    }

    public ArrayList<ChoiceAnswerModel> getMultichoiceAnswers() {
        return multiChoiceAnswers;
    }

    public void setTextCorrectAnswer(String textCorrectAnswer) {
        this.textCorrectAnswer = textCorrectAnswer;
    }

    public boolean isHasPictureInQuestion() {
        return hasPictureInQuestion;
    }

    public void setHasPictureInQuestion(boolean hasPictureInQuestion) {
        this.hasPictureInQuestion = hasPictureInQuestion;
    }

    public String getPictureInQuestionUrl() {
        return pictureInQuestionUrl;
    }

    public void setPictureInQuestionUrl(String pictureInQuestionUrl) {
        this.pictureInQuestionUrl = pictureInQuestionUrl;
    }

    public void setParentQuestionOrder(int parentQuestionOrder) {
        this.parentQuestionOrder = parentQuestionOrder;
    }

    public void setParentChoiceOrder(int parentChoiceOrder) {
        this.parentChoiceOrder = parentChoiceOrder;
    }

    public Parts getPart() {
        return part;
    }

    public void setPart(Parts part) {
        this.part = part;
    }
}
