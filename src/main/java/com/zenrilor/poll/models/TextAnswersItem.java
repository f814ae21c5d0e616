/*
 * Adds one mutable flag, false until set, to the inherited record, and reads its text from the
 * inherited answer text, so the two always agree.
 */
package com.zenrilor.poll.models;

/**
 * A free-text answer to a poll question, with the respondent's profile that the result filters
 * read, and whether it is picked in the winners' selection.
 */
public class TextAnswersItem extends RespondentsItem {
    private boolean selected;

    public String getText() {
        return getAnswerText();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
