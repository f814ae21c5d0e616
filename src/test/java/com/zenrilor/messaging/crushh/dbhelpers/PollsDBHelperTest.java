/*
 * Exercises the PollsDBHelper singleton, taken from the Robolectric application, on three of its
 * stores: answers per poll, the poll list and text winners. Answers go in with add(pollId,
 * Answers), come back from getAnswers and are cleared with removePollAnswer. The poll list is fed
 * from a Gson-parsed PollItems. Winners are added per question with addWinnersText and read back
 * with getWinners.
 */
package com.zenrilor.messaging.crushh.dbhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.zenrilor.messaging.crushh.models.Answers;
import com.zenrilor.poll.models.PollItem;
import com.zenrilor.poll.models.PollItems;
import com.zenrilor.poll.models.TextAnswersItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The polls database (schema in BasePollDBHelper) as the poll card and the poll list use it. */
@RunWith(RobolectricTestRunner.class)
public class PollsDBHelperTest {

    /**
     * Builds an answered Answers whose answer order equals its question id, so two answers to the
     * same question differ only in their choice id.
     */
    private static Answers answer(long question, long choice) {
        Answers a = new Answers();
        a.setQuestionId(question);
        a.setAnswerOrder(question);
        a.setChoice_id(choice);
        a.setStatus("answered");
        return a;
    }

    @Test
    public void answersReplacePerQuestionAndTheListKeepsOneRowPerPoll() {
        PollsDBHelper db = PollsDBHelper.getInstance(RuntimeEnvironment.getApplication());

        // answering a question again replaces the earlier answer; the other question's answer stays
        db.add(7, answer(1, 10));
        db.add(7, answer(2, 20));
        // Question 1 is answered again with choice 11, and the expected count stays 2 rather than
        // 3. That means this row replaced the one with choice 10.
        db.add(7, answer(1, 11));
        ArrayList<Answers> answers = db.getAnswers(7);
        assertEquals(2, answers.size());
        // The answers are checked through their Gson JSON, so the assertion depends on the choice
        // being serialized under the name choice_id.
        String json = new Gson().toJson(answers);
        assertTrue(json, json.contains("\"choice_id\":11") && json.contains("\"choice_id\":20") && !json.contains("\"choice_id\":10"));
        db.removePollAnswer(7);
        assertTrue(db.getAnswers(7).isEmpty());

        // fetching the poll list again updates each poll's row instead of adding another
        db.add(new Gson().fromJson("{\"poll_list\":[{\"poll_id\":3,\"title\":\"Lunch?\",\"status\":\"open\",\"campaign_type\":\"poll\"}]}", PollItems.class));
        // The same poll_id 3 arrives again with status changed from open to closed. Reading back
        // one row that says closed shows the second add overwrote the first.
        db.add(new Gson().fromJson("{\"poll_list\":[{\"poll_id\":3,\"title\":\"Lunch?\",\"status\":\"closed\",\"campaign_type\":\"poll\"}]}", PollItems.class));
        ArrayList<PollItem> polls = db.getAllPollsItemArrayList();
        assertEquals(1, polls.size());
        assertEquals("closed", polls.get(0).getStatus());
    }

    @Test
    public void textWinnersPickedForOneQuestionKeepThoseOfTheOther() {
        PollsDBHelper db = PollsDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Question 1 gets answer id 31 and question 2 gets 32, both for poll 9. Two winners read
        // back means the second call kept the first question's winner.
        for (long question = 1; question <= 2; question++) {
            ArrayList<TextAnswersItem> picked = new ArrayList<>();
            picked.add(new TextAnswersItem());
            picked.get(0).setAnswerId(30 + question);
            db.addWinnersText(9, picked, question);
        }
        assertEquals(2, db.getWinners(9).size());
    }
}
