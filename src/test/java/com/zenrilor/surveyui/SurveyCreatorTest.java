/*
 * Drives the survey creator, its summary screen, the main screen's polls tab and the poll results
 * screens under Robolectric, reading back what StandInServer stored by key. Each test starts the
 * server and signs in first. The creator is filled by finding its EditTexts by id and moved on
 * with its next menu item twice, then the activity it starts is built from the recorded intent.
 * The main looper is idled after steps whose results the later assertions depend on.
 */
package com.zenrilor.surveyui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.poll.PollTesting;
import com.zenrilor.poll.PollUtils;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.fragments.QuestionFragment;
import com.zenrilor.surveyui.activities.SummaryActivity;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * A poll made step by step in the survey creator is created on the server and listed in
 * the main screen's polls tab; the answers given to it show on its results screen, in the
 * question's chart and answer rows, and as its respondents.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyCreatorTest {

    /**
     * Collects every EditText with the given id under v, depth first in child order, so repeated
     * rows such as choice_text come back in screen order. Calling get(0) on an empty result
     * throws.
     */
    private static List<EditText> edits(View v, int id, List<EditText> out) {
        if (v instanceof EditText && v.getId() == id) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) edits(g.getChildAt(i), id, out);
        }
        return out;
    }

    @Test
    public void anSmsPollMadeInTheCreatorIsCreatedAndListed() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("surveyor");
        // The question text arrives only through the campaign_poll_question extra; the test types
        // just the title and the choices.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyCreatorActivity.class)
                .putExtra("heldLong", true).putExtra("campaign_poll_question", "Pizza or pasta?");
        SurveyCreatorActivity creator = Robolectric.buildActivity(SurveyCreatorActivity.class, intent).setup().get();
        // Runs what setup posted to the main looper before the creator's views are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = creator.findViewById(R.id.survey_container);
        edits(root, R.id.input_title, new ArrayList<>()).get(0).setText("Lunch");
        List<EditText> choices = edits(root, R.id.choice_text, new ArrayList<>());
        choices.get(0).setText("Pizza");
        choices.get(1).setText("Pasta");
        // clickMenuItem returns whether the item was handled, so a next that the page does not
        // take fails here.
        assertTrue(shadowOf(creator).clickMenuItem(R.id.next));   // questions -> duration
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(creator).clickMenuItem(R.id.next));   // duration -> summary

        // The second next starts SummaryActivity, so the summary is built from the recorded intent
        // and not looked up in the creator.
        Intent summaryIntent = shadowOf(creator).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, summaryIntent).setup().get();
        summary.findViewById(R.id.submit_poll).performClick();
        // The server is read only after the summary has finished, which marks the submission as
        // done.
        AppTestingKt.awaitMain(5000, () -> summary.isFinishing());

        // The newest poll is the last id in the polls list, and its JSON record is the first entry
        // stored under poll:<id>.
        List<String> polls = StandInServer.get("polls");
        JSONObject poll = new JSONObject(StandInServer.get("poll:" + polls.get(polls.size() - 1)).get(0));
        assertEquals("Lunch", poll.getString("title"));
        // A poll made from this creator is stored with campaign type chatbot.
        assertEquals("chatbot", poll.getString("campaign_type"));
        // Choice index 1 is the second choice_text field, which was filled with Pasta, so the
        // stored choices keep their screen order.
        assertEquals("Pasta", poll.getJSONArray("questions").getJSONObject(0).getJSONArray("choices").getJSONObject(1).getString("choice_text"));
        assertTrue(creator.isFinishing());   // the creator closes on PollCreatedEvent

        // the main screen's polls tab lists it
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        // Both flags are set before MainActivity is built, because the polls tab is read straight
        // after setup.
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = PollTesting.pollsTab(main);
        assertEquals("Lunch", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // two answer Pasta, one Pizza; the list row opens the results screen
        long pollId = Long.parseLong(polls.get(polls.size() - 1));
        // The third argument is the chosen choice index: 1 is Pasta and 0 is Pizza, so Pasta gets
        // 2 answers and Pizza gets 1.
        PollTesting.answer(pollId, "ann", 1);
        PollTesting.answer(pollId, "bob", 1);
        PollTesting.answer(pollId, "cy", 0);
        list.getChildAt(0).performClick();
        // Clicking the row starts PollResultActivity from the main screen, so the results screen
        // is built from that recorded intent.
        PollResultActivity results = Robolectric.buildActivity(PollResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results);
        // There are three respondents, one for each answer call above.
        assertEquals("3", ((TextView) results.findViewById(R.id.stat_respondents).findViewById(R.id.tv_stat_value)).getText().toString());

        // the question's page: its chart and answer rows hold the counts
        QuestionFragment question = (QuestionFragment) questions.getSupportFragmentManager().getFragments().get(0);
        // Pasta comes first in the chart even though it is the second choice.
        assertEquals("Pasta", question.pieChart.getData().getXVals().get(0));
        // The value is Pasta's share in percent: 2 of 3 answers is 200/3, about 66.67, checked
        // within 0.01.
        assertEquals(200f / 3, question.pieChart.getData().getDataSet().getEntryForXIndex(0).getVal(), 0.01f);
        // The list is measured and laid out by hand on a 1080 by 1920 area so that its rows exist
        // as children before getChildAt is called.
        question.rvAnswers.measure(0, 0);
        question.rvAnswers.layout(0, 0, 1080, 1920);
        // Child 1 is the Pasta row; child 0 is not checked.
        View pastaRow = question.rvAnswers.getChildAt(1);
        assertEquals("Pasta", ((TextView) pastaRow.findViewById(R.id.tv_answer_text)).getText().toString());
        assertEquals("2", ((TextView) pastaRow.findViewById(R.id.tv_answer_count)).getText().toString());

        // the details list the respondents of the question
        questions.findViewById(R.id.btn_details).performClick();
        // The details button starts PollRespondentsActivity, and its list holds one row per
        // respondent, 3 here.
        PollRespondentsActivity respondents = Robolectric.buildActivity(PollRespondentsActivity.class,
                shadowOf(questions).getNextStartedActivity()).setup().get();
        assertEquals(3, ((RecyclerView) respondents.findViewById(R.id.rv_respondents)).getAdapter().getItemCount());
    }

    /** A poll started from a text with no picture opens the creator with that text. */
    @Test
    public void aPollStartedFromATextWithoutAPictureOpensTheCreatorWithTheText() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("surveyor");
        // MEI_DATA_LOGGED_IN is set along with the two flags the first test sets before
        // MainActivity is built.
        for (CAPreference p : new CAPreference[]{CAPreference.MEI_DATA_LOGGED_IN, CAPreference.WELCOME_SEEN,
                CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT}) CAPreferences.setBoolean(p, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // null stands for the missing picture. The call is expected to start the creator from the
        // main activity with the text as its campaign_poll_question extra.
        PollUtils.createPollCampaign(main, "Pizza or pasta?", null, true);
        Intent creator = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveyCreatorActivity.class.getName(), creator.getComponent().getClassName());
        assertEquals("Pizza or pasta?", creator.getStringExtra("campaign_poll_question"));
    }

    /** A summary started to submit and then turned uploads its poll once. */
    @Test
    public void aSummaryStartedToSubmitUploadsOnceWhenTurned() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("surveyor");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyCreatorActivity.class)
                .putExtra("heldLong", true).putExtra("campaign_poll_question", "Tea or coffee?");
        SurveyCreatorActivity creator = Robolectric.buildActivity(SurveyCreatorActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = creator.findViewById(R.id.survey_container);
        edits(root, R.id.input_title, new ArrayList<>()).get(0).setText("Drinks");
        List<EditText> choices = edits(root, R.id.choice_text, new ArrayList<>());
        choices.get(0).setText("Tea");
        choices.get(1).setText("Coffee");
        // Unlike the first test, these clicks are not asserted; only the upload count matters
        // here.
        shadowOf(creator).clickMenuItem(R.id.next);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(creator).clickMenuItem(R.id.next);

        // Polls are counted before the summary starts, so the final check looks for exactly one
        // new poll.
        int before = StandInServer.get("polls").size();
        ActivityController<SummaryActivity> summary = Robolectric.buildActivity(SummaryActivity.class,
                shadowOf(creator).getNextStartedActivity().putExtra("submit", true)).setup();
        SummaryActivity first = summary.get();
        // Recreating stands for turning the device: the first instance is torn down and a new one
        // is made from the same intent, which also carries submit.
        summary.recreate();
        // Advancing the looper by a second lets delayed work from both instances run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppTestingKt.awaitMain(5000, () -> first.isFinishing());
        // The sleep and the second idle give a duplicate upload time to arrive, so the count below
        // would show it.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Two instances that both saw submit still add exactly one poll.
        assertEquals(before + 1, StandInServer.get("polls").size());
    }
}
