/*
 * Plain data holder with public fields and setters that only assign them. It is used by the path
 * spinner, which shows it through toString, and by logging, which uses buildString. A
 * childQuestion of -1 means the entry leads to no later question. A choiceOrder of -1 means any
 * choice of the question. No setter checks these values or ties the taken flags together.
 */
package com.zenrilor.surveyui.models;

/**
 * One entry of the question path list: a choice of an earlier question (choiceOrder -1 means
 * "any choice") that can lead to a later question, childQuestion. taken marks an entry in use by
 * some question, takenExplicitly the one picked by the user.
 */
public class PollPathQuestionChoicesModel {
    public String pathChoice;
    public String questionText;
    public int questionOrder;
    public String choiceText;
    public int choiceOrder;
    public boolean endsPolls;
    public boolean isTaken;
    public boolean isTakenExplicitly;
    /**
     * -1 until a later question is linked. buildString then prints "-> Q-1".
     */
    public int childQuestion = -1;

    public void setPathChoice(String pathChoice) {
        this.pathChoice = pathChoice;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setQuestionOrder(int questionOrder) {
        this.questionOrder = questionOrder;
    }

    public void setChoiceText(String choiceText) {
        this.choiceText = choiceText;
    }

    public void setChoiceOrder(int choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public void setEndsPolls(boolean endsPolls) {
        this.endsPolls = endsPolls;
    }

    public void setTaken(boolean taken) {
        isTaken = taken;
    }

    public void setTakenExplicitly(boolean takenExplicitly) {
        isTakenExplicitly = takenExplicitly;
    }

    public void setChildQuestion(int childQuestion) {
        this.childQuestion = childQuestion;
    }

    /** Every field of the path, for the log: question, choice, the child question it leads to. */
    public String buildString() {
        // Null text fields print as the word null, for example "Q3 \"null\" choice 1 ...".
        return "Q" + questionOrder + " \"" + questionText + "\" choice " + choiceOrder + " \"" + choiceText
                + "\" -> Q" + childQuestion + (endsPolls ? " (ends poll)" : "")
                + (isTaken ? " taken" : "") + (isTakenExplicitly ? " explicitly" : "");
    }

    /** The text the path spinner shows: "Q2: Yes", or the placeholder of the first question. */
    @Override
    public String toString() {
        // A set pathChoice always wins, whatever the other fields hold.
        if (pathChoice != null) return pathChoice;
        // With no choice text, question 3 shows as "Q3: " rather than printing null.
        return "Q" + questionOrder + ": " + (choiceText == null ? "" : choiceText);
    }
}
