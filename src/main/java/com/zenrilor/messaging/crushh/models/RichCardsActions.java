/*
 * Describes one action attached to a rich card: display text, thumbnail, optional call, message or
 * web targets, poll, question and choice identifiers and an end-poll flag. Unlike the Gson models
 * beside it, it has no @SerializedName keys and is filled through its setters. Actions sort by
 * ascending choiceOrder.
 */
package com.zenrilor.messaging.crushh.models;

import java.io.Serializable;

public class RichCardsActions implements Serializable, Comparable<RichCardsActions> {

    /**
     * choiceOrder, not choiceId, drives sorting; the id is stored only for callers to read back.
     */
    private long choiceId;
    private long choiceOrder;
    private String textAction;
    /**
     * Each target is a separate optional string; nothing here checks that exactly one is set, so
     * an action can carry several targets or none.
     */
    private String numberToCallAction;
    private String numberToMessageAction;
    private String urlToWebAction;
    private String thumbnailLink;
    private long questionId;
    private long questionOrder;
    private long pollId;
    private boolean endPoll;

    public long getQuestionId() {
        return questionId;
    }

    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public long getQuestionOrder() {
        return questionOrder;
    }

    public String getNumberToMessageAction() {
        return numberToMessageAction;
    }

    public void setNumberToMessageAction(String numberToMessageAction) {
        this.numberToMessageAction = numberToMessageAction;
    }

    public void setQuestionOrder(long questionOrder) {
        this.questionOrder = questionOrder;
    }

    public long getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(long choiceId) {
        this.choiceId = choiceId;
    }

    public void setEndPoll(boolean endPoll) {
        this.endPoll = endPoll;
    }

    public long getChoiceOrder() {
        return choiceOrder;
    }

    public void setChoiceOrder(long choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public String getTextAction() {
        return textAction;
    }

    public void setTextAction(String textAction) {
        this.textAction = textAction;
    }

    public String getNumberToCallAction() {
        return numberToCallAction;
    }

    public void setNumberToCallAction(String numberToCallAction) {
        this.numberToCallAction = numberToCallAction;
    }

    public String getUrlToWebAction() {
        return urlToWebAction;
    }

    public void setUrlToWebAction(String urlToWebAction) {
        this.urlToWebAction = urlToWebAction;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    /**
     * Equal choiceOrder values compare 0 even when ids differ, so ties keep their list order under
     * a stable sort such as Collections.sort.
     */
    @Override
    public int compareTo(RichCardsActions choices) {
        if (this.getChoiceOrder() < choices.getChoiceOrder()) {
            return -1;
        } else if (this.getChoiceOrder() > choices.getChoiceOrder()) {
            return 1;
        }
        return 0;
    }
}
