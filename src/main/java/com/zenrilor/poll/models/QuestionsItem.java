/*
 * Describes one poll question as Gson parses it. Order, text, type, choices, text answers,
 * respondent count and picture fields come from snake_case JSON keys, while filterItem and
 * areWinnersSelected carry no annotation. Questions sort by questionOrder through compareTo.
 * cloneIt makes an independent copy by writing the object to JSON and reading it back.
 */
package com.zenrilor.poll.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionsItem implements Serializable, Comparable<QuestionsItem>{
    @SerializedName("question_order")
    private int questionOrder;

    public long getParentQuestionOrder() {
        return parentQuestionOrder;
    }

    public void setParentQuestionOrder(long parentQuestionOrder) {
        this.parentQuestionOrder = parentQuestionOrder;
    }

    /**
     * Both parent references are longs while questionOrder is an int. None of them is checked
     * against other questions here.
     */
    @SerializedName("parent_question_order")
    private long parentQuestionOrder;

    @SerializedName("parent_choice_order")
    private long parentChoiceOrder;

    public long getParentChoiceOrder() {
        return parentChoiceOrder;
    }

    public void setParentChoiceOrder(long parentChoiceOrder) {
        this.parentChoiceOrder = parentChoiceOrder;
    }

    @SerializedName("question_text")
    private String questionText;

    public void setChoices(ArrayList<ChoicesItem> choices) {
        this.choices = choices;
    }

    /**
     * The respondent count is kept as text, unlike PollResult's int numberOfRespondents.
     */
    @SerializedName("question_number_of_respondents")
    public String questionNumberRespondents;

    public String getQuestionNumberRespondents() {
        return questionNumberRespondents;
    }

    public void setQuestionNumberRespondents(String questionNumberRespondents) {
        this.questionNumberRespondents = questionNumberRespondents;
    }

    @SerializedName("question_type")
    public String questionType;

    @SerializedName("text_answers")
    public ArrayList<TextAnswersItem> textAnswers;

    @SerializedName("choices")
    public ArrayList<ChoicesItem> choices;

    @SerializedName("question_id")
    private int questionId;

    @SerializedName("show_choices_only")
    private boolean showChoicesOnly;

    public boolean isShowChoicesOnly() {
        return showChoicesOnly;
    }

    public void setShowChoicesOnly(boolean showChoicesOnly) {
        this.showChoicesOnly = showChoicesOnly;
    }

    public String getQuestionText(){
        return questionText;
    }

    public int getQuestionOrder(){
        return questionOrder;
    }

    public String getQuestionType(){
        return questionType;
    }

    public ArrayList<ChoicesItem> getChoices(){
        return choices;
    }

    public int getQuestionId(){
        return questionId;
    }

    public ArrayList<TextAnswersItem> getTextAnswers(){
        return textAnswers;
    }

    /**
     * Builds a FilterItem on the first call and keeps it, so this never returns null and repeated
     * calls share one instance. After setFilterItem(null), the next call builds a fresh one.
     */
    public FilterItem getFilterItem() {
        if(filterItem == null)
            filterItem = new FilterItem();
        return filterItem;
    }

    public void setFilterItem(FilterItem filterItem) {
        this.filterItem = filterItem;
    }

    private FilterItem filterItem;

    // Deep copy via a Gson round trip
    public QuestionsItem cloneIt(){
        // Gson also writes the unannotated private fields filterItem and areWinnersSelected under
        // their Java names, so they survive the copy. Null fields are left out of the JSON and
        // come back null, and the returned object and its lists are new instances.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this, QuestionsItem.class), QuestionsItem.class);
    }

    @Override
    public int compareTo(QuestionsItem o) {
        // Orders by questionOrder ascending. For example, with this at 3 and o at 1, the result is
        // 1, so order 1 sorts first. Comparing instead of subtracting avoids int overflow, and
        // equal orders return 0, which the stable Collections.sort keeps in their existing
        // sequence.
        if(getQuestionOrder() < o.getQuestionOrder()){
            return -1;
        }else if(getQuestionOrder() > o.getQuestionOrder()){
            return 1;
        }
        return 0;
    }

    private boolean areWinnersSelected;

    public boolean areWinnersSelected() {
        return areWinnersSelected;
    }

    public void setWinnersSelected(boolean winnersSelected) {
        areWinnersSelected = winnersSelected;
    }

    public boolean isHasQuestionPicture() {
        return hasQuestionPicture;
    }

    public void setHasQuestionPicture(boolean hasQuestionPicture) {
        this.hasQuestionPicture = hasQuestionPicture;
    }

    public String getQuestionPictureUrl() {
        return questionPictureUrl;
    }

    public void setQuestionPictureUrl(String questionPictureUrl) {
        this.questionPictureUrl = questionPictureUrl;
    }

    /**
     * JSON key question_has_picture; the URL below is held separately and is not checked against
     * this flag.
     */
    @SerializedName("question_has_picture")
    private boolean hasQuestionPicture;

    @SerializedName("question_picture_url")
    private String questionPictureUrl;
}
