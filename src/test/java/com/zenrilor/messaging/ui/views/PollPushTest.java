/*
 * Sends a type 201 push through CFirebaseMessagingService and follows the poll to the main
 * screen's poll card, either with MainActivity already open or opened from the notification the
 * push posts. Tapped choices, typed answers and skips end up as JSON answers that the server keeps
 * under "answers:" plus the poll id, and the tests read them back from there.
 */
package com.zenrilor.messaging.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.poll.PollTesting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * A poll push (type 201) stores the poll, notifies, and the main screen's poll card (with the screen open, or opened from the notification) takes the
 * answer to the server; of the questions that follow one answer only, it asks those that do.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PollPushTest {

    /**
     * MainActivity is built before the push arrives, so the poll must reach a screen that is
     * already open.
     */
    private static MainActivity pushed(String user, long pollId) {
        AppTestingKt.signIn(user);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        push(pollId);
        return main;
    }

    private static void push(long pollId) {
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "201")
                .putExtra("poll_id", String.valueOf(pollId)).putExtra("credits_per_response", "2");
        // The push intent is handed to onStartCommand itself, with flags 0 and start id 1, after
        // the service has been created.
        Robolectric.buildService(CFirebaseMessagingService.class, push).create().get().onStartCommand(push, 0, 1);
    }

    @Test
    public void theQuestionFollowingTheChosenAnswerIsAskedAndItsTypedAnswerSentWithTheFirst() throws Exception {
        StandInServer.start();
        String choices = "\"choices\":[{\"choice_order\":1,\"choice_text\":\"Yes\"},{\"choice_order\":2,\"choice_text\":\"No\"}]";
        // Question 1 is the root, with -1 for both parents. Question 2 follows choice 2 of
        // question 1, question 3 follows choice 1, and question 3 has no choices.
        long pollId = PollTesting.createPoll("coach", "Sport", "poll", "general", "["
                + "{\"question_order\":1,\"question_text\":\"Do you play?\",\"parent_question_order\":-1,\"parent_choice_order\":-1," + choices + "},"
                + "{\"question_order\":2,\"question_text\":\"Why not?\",\"parent_question_order\":1,\"parent_choice_order\":2," + choices + "},"
                + "{\"question_order\":3,\"question_text\":\"Which team?\",\"parent_question_order\":1,\"parent_choice_order\":1}]");
        MainActivity main = pushed("player", pollId);
        TextView question = main.findViewById(R.id.tv_question);
        AppTestingKt.awaitMain(30000, () -> "Do you play?".contentEquals(question.getText()));

        PollTesting.findText(main.findViewById(R.id.pool_view), "Yes").performClick();
        // Choosing Yes, choice order 1, must lead to question 3 and pass over question 2.
        AppTestingKt.awaitMain(5000, () -> "Which team?".contentEquals(question.getText()));
        // With no choices to tap, question 3 is answered through the will_tell_you option, which
        // opens a dialog with a text field.
        PollTesting.findText(main.findViewById(R.id.pool_view), main.getString(R.string.will_tell_you)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Reds");
        PollTesting.findText(dialog, main.getString(R.string.lbl_submit)).performClick();

        AppTestingKt.awaitMain(5000, () -> StandInServer.get("answers:" + pollId).size() == 2);
        JSONObject first = new JSONObject(StandInServer.get("answers:" + pollId).get(0));
        JSONObject typed = new JSONObject(StandInServer.get("answers:" + pollId).get(1));
        // Ids are derived from the poll id: a choice is the poll id times 1000 plus its order, and
        // a question is the poll id times 100 plus its order. For poll 5 these are 5001 and 503.
        assertEquals(pollId * 1000 + 1, first.getLong("choice_id"));
        assertEquals(pollId * 100 + 3, typed.getLong("question_id"));
        assertEquals("Reds", typed.getString("answer_text"));
    }

    @Test
    public void aPushedPollShowsOnTheMainScreenOpenedFromItsNotificationAndItsAnswerIsPosted() throws Exception {
        StandInServer.start();
        // The screen size is set before anything is built, so the layout checks below run at 360
        // dp wide.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        long pollId = PollTesting.createPoll("pollster", "Lunch", "poll");
        AppTestingKt.signIn("voter");
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        push(pollId);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestingKt.awaitMain(30000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The notification's content intent is a PendingIntent, and its shadow yields the saved
        // intent from which MainActivity is built, as if the notification had been tapped.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        TextView question = main.findViewById(R.id.tv_question);
        AppTestingKt.awaitMain(30000, () -> "Pizza or pasta?".contentEquals(question.getText()));
        assertEquals("Lunch", ((TextView) main.findViewById(R.id.poll_title)).getText().toString());
        // Advancing the paused main looper by one second runs any posts delayed up to that time
        // before root_view is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.root_view).getVisibility());

        View pizza = PollTesting.findText(main.findViewById(R.id.pool_view), "Pizza");
        View pasta = PollTesting.findText(main.findViewById(R.id.pool_view), "Pasta");
        // Side by side means both choices have width, they share a top, and pasta starts at or to
        // the right of pizza's right edge.
        assertTrue("the choices side by side", pizza.getWidth() > 0 && pasta.getWidth() > 0
                && pasta.getTop() == pizza.getTop() && pasta.getLeft() >= pizza.getRight());
        ViewGroup pool = main.findViewById(R.id.pool_view);
        View fab = main.getSlidingTabsFragment().getBindingFab().fab;
        assertTrue("the new-message button shows", fab.isShown() && fab.getHeight() > 0);
        for (int i = 0; i < pool.getChildCount(); i++) {
            // Rect.intersects counts only overlapping area, so a choice that merely touches the
            // button's edge passes.
            assertFalse("a choice under the new-message button at 360 dp", Rect.intersects(onScreen(pool.getChildAt(i)), onScreen(fab)));
        }
        fab.performClick();
        assertEquals(CreateMessageActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The skip option sends an answer with status skipped and choice id -1 instead of a
        // choice's id.
        PollTesting.findText(pool, main.getString(R.string.skip_mei_message)).performClick();
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get("answers:" + pollId).isEmpty());
        JSONObject answer = new JSONObject(StandInServer.get("answers:" + pollId).get(0));
        assertEquals("voter", answer.getString("user_id"));
        assertEquals("skipped", answer.getString("status"));
        assertEquals(-1, answer.getLong("choice_id"));
    }

    /**
     * Turns a view's screen position and size into a rectangle, so that views in different parents
     * can be compared in one coordinate space.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
