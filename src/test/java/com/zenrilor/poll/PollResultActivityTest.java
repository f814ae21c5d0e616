package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.zenrilor.AppTestingKt;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.events.PollListChangedEvent;
import com.zenrilor.poll.fragments.FilterFragment;
import com.zenrilor.poll.fragments.QuestionFragment;
import com.zenrilor.poll.models.PollItem;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

/** A moderator's decision on a poll, and the winners its creator picks, reach the server from the results screens. */
@RunWith(RobolectricTestRunner.class)
public class PollResultActivityTest {

    private static PollResultActivity results(long pollId, String title) {
        PollItem item = new PollItem();
        item.setPollId((int) pollId);
        item.setTitle(title);
        item.setStatus("open");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollResultActivity.class)
                .putExtra("poll_item", item);
        return Robolectric.buildActivity(PollResultActivity.class, intent).setup().get();
    }

    private static View dialog() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String status(long pollId) throws Exception {
        List<String> versions = StandInServer.get("poll:" + pollId);
        return new JSONObject(versions.get(versions.size() - 1)).getString("status");
    }

    @Test
    public void aModeratorOpensANewPollFromThePollListAndRejectsItWithTheReasonTyped() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPendingPoll("pollster", "Dinner", "poll", "general", PollTesting.PIZZA_OR_PASTA);
        StandInServer.put("moderators", "moderator");
        AppTestingKt.signIn("moderator");
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = PollTesting.pollsTab(main);
        View row = PollTesting.findText(list, "Dinner");
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        PollResultActivity activity = Robolectric.buildActivity(PollResultActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        View panel = activity.findViewById(R.id.moderation_panel);
        AppTestingKt.awaitMain(5000, () -> panel.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.reject_poll).performClick();
        ViewGroup reason = (ViewGroup) PollTesting.findText(dialog(), "Reason for Rejection").getParent();
        ((EditText) reason.getChildAt(1)).setText("Off topic");
        PollTesting.findText(dialog(), "REJECT").performClick();
        AppTestingKt.awaitMain(5000, () -> {
            try {
                return status(pollId).equals("rejected");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> versions = StandInServer.get("poll:" + pollId);
        assertEquals("Off topic", new JSONObject(versions.get(versions.size() - 1)).getString("rejection_reason"));
        AppTestingKt.awaitMain(5000, () -> EventBus.getDefault().getStickyEvent(PollListChangedEvent.class) != null);
    }

    @Test
    public void theCreatorOfAWinnerPollMarksTheMostChosenAnswerAsWinner() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("judge", "Best dish", "poll", "winner");
        PollTesting.answer(pollId, "dee", 1);
        PollTesting.answer(pollId, "eve", 1);
        PollTesting.answer(pollId, "fay", 0);
        AppTestingKt.signIn("judge");
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results(pollId, "Best dish"));

        View fab = questions.findViewById(R.id.ib_filter);
        fab.performClick();   // starts the choice with most answers selected
        fab.performClick();   // keeps it; the poll is still open, so the creator confirms
        PollTesting.findText(dialog(), questions.getString(R.string.yes)).performClick();
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get("winners:" + pollId).isEmpty());
        assertEquals((pollId * 1000 + 2) + ":", StandInServer.get("winners:" + pollId).get(0));
    }

    @Test
    public void aChoiceWithNoVotesCannotWinAndItsToastSaysSo() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("host", "Best drink", "poll", "winner");
        PollTesting.answer(pollId, "gus", 1);
        AppTestingKt.signIn("host");
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results(pollId, "Best drink"));
        RecyclerView answers = ((QuestionFragment) questions.getSupportFragmentManager().getFragments().get(0)).rvAnswers;
        answers.measure(0, 0);
        answers.layout(0, 0, 1080, 1920);
        View pizza = PollTesting.findText(answers, "Pizza");
        while (pizza.getParent() != answers) pizza = (View) pizza.getParent();
        pizza.performLongClick();
        assertEquals(questions.getString(R.string.option_not_elegible_no_votes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRespondentsFilterOffersTheQuestionsChoicesAndKeepsThoseWhoPickedOne() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("asker", "Lunch", "poll");
        PollTesting.answer(pollId, "hal", 0);
        PollTesting.answer(pollId, "ivy", 1);
        PollTesting.answer(pollId, "jon", 1);
        AppTestingKt.signIn("asker");
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results(pollId, "Lunch"));
        questions.findViewById(R.id.btn_details).performClick();
        PollRespondentsActivity respondents = Robolectric.buildActivity(PollRespondentsActivity.class,
                Shadows.shadowOf(questions).getNextStartedActivity()).setup().get();
        respondents.findViewById(R.id.fab).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View sheet = ((FilterFragment) respondents.getSupportFragmentManager().findFragmentByTag("fragment_filter")).requireView();
        RecyclerView rows = sheet.findViewById(R.id.rv_filter);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 10000);
        Spinner choices = rows.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.spinner);
        assertEquals(3, choices.getAdapter().getCount());   // the "All" header, Pizza and Pasta
        ((CompoundButton) choices.getAdapter().getView(2, null, choices).findViewById(R.id.checkbox)).setChecked(true);
        sheet.findViewById(R.id.iv_tick).performClick();
        assertEquals(2, ((RecyclerView) respondents.findViewById(R.id.rv_respondents)).getAdapter().getItemCount());
    }

    @Test
    public void aQuestionsPageRecreatedAfterTheProcessDiedClosesInsteadOfCrashing() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("sleeper", "Supper", "poll");
        AppTestingKt.signIn("sleeper");
        Intent opened = PollTesting.openFirstQuestion(results(pollId, "Supper")).getIntent();
        Bundle state = new Bundle();
        Robolectric.buildActivity(PollResultQuestionsPagerActivity.class, opened).setup().pause().saveInstanceState(state);
        MessagingApp.getApplication().getAppPollResultData().remove("poll_result");   // the new process holds none
        assertTrue(Robolectric.buildActivity(PollResultQuestionsPagerActivity.class, opened).create(state).get().isFinishing());
    }

    @Test
    public void theOthersSliceOfAPieOfEightChoicesShowsTheRespondentsOfEveryMergedChoice() throws Exception {
        StandInServer.start();
        StringBuilder choices = new StringBuilder();
        for (int i = 1; i <= 8; i++) choices.append(i > 1 ? "," : "").append("{\"choice_order\":").append(i).append(",\"choice_text\":\"Dish ").append(i).append("\"}");
        long pollId = PollTesting.createPoll("cook", "Menu", "poll", "general", "[{\"question_order\":1,\"question_text\":\"Which dish?\","
                + "\"question_type\":\"multiple_choice\",\"parent_question_order\":-1,\"parent_choice_order\":-1,\"choices\":[" + choices + "]}]");
        for (int i = 0; i < 8; i++) PollTesting.answer(pollId, "eater" + i, i);
        AppTestingKt.signIn("cook");
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results(pollId, "Menu"));
        PieChart pie = ((QuestionFragment) questions.getSupportFragmentManager().getFragments().get(0)).pieChart;
        pie.highlightValue(new Highlight(6, 0), true);   // "Others": dishes 7 and 8
        PollRespondentsActivity respondents = Robolectric.buildActivity(PollRespondentsActivity.class,
                Shadows.shadowOf(questions).getNextStartedActivity()).setup().get();
        assertEquals(2, ((RecyclerView) respondents.findViewById(R.id.rv_respondents)).getAdapter().getItemCount());
    }
}
