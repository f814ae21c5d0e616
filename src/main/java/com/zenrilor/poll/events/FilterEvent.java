/*
 * Event object carrying one QuestionsItem, fixed at construction and exposed through a getter with
 * no setter.
 */
package com.zenrilor.poll.events;

import com.zenrilor.poll.models.QuestionsItem;

/**
 * Event for filtering poll
 */
public class FilterEvent {

    private QuestionsItem questionsItem;

    public FilterEvent(QuestionsItem questionsItem) {
        this.questionsItem = questionsItem;
    }

    public QuestionsItem getQuestionsItem() {
        return questionsItem;
    }
}
