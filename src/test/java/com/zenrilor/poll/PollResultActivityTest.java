package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.poll.activities.PollResultActivity;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.events.PollListChangedEvent;
import com.zenrilor.poll.models.PollItem;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandInServer;

/** D2: a moderator's decision on a poll, and the winners its creator picks, reach the server from the results screens. */
@RunWith(RobolectricTestRunner.class)
public class PollResultActivityTest {

    private static PollResultActivity results(long pollId, String title, boolean moderating) {
        PollItem item = new PollItem();
        item.setPollId((int) pollId);
        item.setTitle(title);
        item.setStatus("open");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollResultActivity.class)
                .putExtra("poll_item", item).putExtra("moderating", moderating);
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
    public void aModeratorRejectsAPollWithTheReasonTyped() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("pollster", "Dinner", "poll");
        PartCTestingKt.signIn("moderator");
        PollResultActivity activity = results(pollId, "Dinner", true);
        View panel = activity.findViewById(R.id.moderation_panel);
        PartCTestingKt.awaitMain(5000, () -> panel.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.reject_poll).performClick();
        ViewGroup reason = (ViewGroup) PollTesting.findText(dialog(), "Reason for Rejection").getParent();
        ((EditText) reason.getChildAt(1)).setText("Off topic");
        PollTesting.findText(dialog(), "REJECT").performClick();
        PartCTestingKt.awaitMain(5000, () -> {
            try {
                return status(pollId).equals("rejected");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> versions = StandInServer.get("poll:" + pollId);
        assertEquals("Off topic", new JSONObject(versions.get(versions.size() - 1)).getString("rejection_reason"));
        PartCTestingKt.awaitMain(5000, () -> EventBus.getDefault().getStickyEvent(PollListChangedEvent.class) != null);
    }

    @Test
    public void theCreatorOfAWinnerPollMarksTheMostChosenAnswerAsWinner() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("judge", "Best dish", "poll", "winner");
        PollTesting.answer(pollId, "dee", 1);
        PollTesting.answer(pollId, "eve", 1);
        PollTesting.answer(pollId, "fay", 0);
        PartCTestingKt.signIn("judge");
        PollResultQuestionsPagerActivity questions = PollTesting.openFirstQuestion(results(pollId, "Best dish", false));

        View fab = questions.findViewById(R.id.ib_filter);
        fab.performClick();   // starts the choice with most answers selected
        fab.performClick();   // keeps it; the poll is still open, so the creator confirms
        PollTesting.findText(dialog(), questions.getString(R.string.yes)).performClick();
        PartCTestingKt.awaitMain(5000, () -> !StandInServer.get("winners:" + pollId).isEmpty());
        assertEquals((pollId * 1000 + 2) + ":", StandInServer.get("winners:" + pollId).get(0));
    }
}
