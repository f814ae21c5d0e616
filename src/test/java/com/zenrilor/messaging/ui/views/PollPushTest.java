package com.zenrilor.messaging.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenrilor.PartCTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.poll.PollTesting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.StandInServer;

/** D3: a poll push (type 201) stores the poll, notifies, and the main screen's poll card takes the answer to the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PollPushTest {

    @Test
    public void aPushedPollShowsOnTheMainScreenAndItsAnswerIsPosted() throws Exception {
        StandInServer.start();
        long pollId = PollTesting.createPoll("pollster", "Lunch", "poll");
        PartCTestingKt.signIn("voter");
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView question = main.findViewById(R.id.tv_question);

        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "201")
                .putExtra("poll_id", String.valueOf(pollId)).putExtra("credits_per_response", "2");
        Robolectric.buildService(CFirebaseMessagingService.class, push).create().get().onStartCommand(push, 0, 1);
        PartCTestingKt.awaitMain(10000, () -> "Pizza or pasta?".contentEquals(question.getText()));
        assertEquals("Lunch", ((TextView) main.findViewById(R.id.poll_title)).getText().toString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        View pasta = PollTesting.findText(main.findViewById(R.id.pool_view), "Pasta");
        pasta.performClick();
        PartCTestingKt.awaitMain(5000, () -> !StandInServer.get("answers:" + pollId).isEmpty());
        JSONObject answer = new JSONObject(StandInServer.get("answers:" + pollId).get(0));
        assertEquals("voter", answer.getString("user_id"));
        assertEquals(pollId * 1000 + 2, answer.getLong("choice_id"));
    }
}
