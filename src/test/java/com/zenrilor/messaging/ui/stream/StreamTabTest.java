package com.zenrilor.messaging.ui.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenrilor.PartCTestingKt;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.poll.PollTesting;
import com.zenrilor.poll.PollUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import standin.StandInServer;

/** D1: the main screen's stream tab builds cards from the messages and the feed; a campaign card's answer reaches the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StreamTabTest {

    @Test
    public void aMessageNamingACampaignGetsItsCardAndTheAnswerIsPosted() throws Exception {
        StandInServer.start();
        PartCTestingKt.signIn("streamer");
        for (CAPreference p : new CAPreference[]{CAPreference.WELCOME_SEEN, CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT,
                CAPreference.MEI_DATA_LOGGED_IN, CAPreference.MESSAGING_STREAM, CAPreference.IS_DATABASE_SYNCED,
                CAPreference.IS_ENABLED_THIRD_PARTY_APIS}) CAPreferences.setBoolean(p, true);
        CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
        long pollId = PollTesting.createPoll("streamer", "Lunch", "campaign");
        // the user's polls as the stream keeps them (the tab fetches them too, beside the message load)
        PollUtils.fetchPollList(RuntimeEnvironment.getApplication(), new OptPollingResponseListener() {
            @Override public void onSuccess(String response) {}
            @Override public void onFailure(String response) {}
        });
        PartCTestingKt.awaitMain(5000, () -> !PollUtils.isRunning());

        Message message = new Message();
        message.setData("Lunch at noon with the team?");
        message.setMimeType("text/plain");
        message.setType(Message.TYPE_RECEIVED);
        message.setTimestamp(System.currentTimeMillis());
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(RuntimeEnvironment.getApplication(), message, 7L, "+15550107");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] stream = new Fragment[1];
        PartCTestingKt.awaitMain(5000, () -> {
            for (Fragment f : main.getSlidingTabsFragment().getChildFragmentManager().getFragments())
                if (f instanceof StreamListFragment) stream[0] = f;
            return stream[0] != null;
        });
        View list = ((StreamListFragment) stream[0]).getBinding().messageList;
        PartCTestingKt.awaitMain(15000, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
            return PollTesting.findText(list, "Pasta") != null;
        });
        assertNotNull(PollTesting.findText(list, "Lunch at noon with the team?"));

        PollTesting.findText(list, "Pasta").performClick();
        PartCTestingKt.awaitMain(5000, () -> !StandInServer.get("answers:" + pollId).isEmpty());
        JSONObject answer = new JSONObject(StandInServer.get("answers:" + pollId).get(0));
        assertEquals("streamer", answer.getString("user_id"));
        assertEquals(pollId * 1000 + 2, answer.getLong("choice_id"));
    }
}
