package com.zenrilor.messaging.ui.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.jobs.NewMessagesCheckJob;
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

/**
 * The main screen's stream tab builds cards from the messages and the feed; a campaign card's
 * answer reaches the server; the background feed download stores a message's cards for the tab.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StreamTabTest {

    private static void streamOn() {
        for (CAPreference p : new CAPreference[]{CAPreference.WELCOME_SEEN, CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT,
                CAPreference.MEI_DATA_LOGGED_IN, CAPreference.MESSAGING_STREAM, CAPreference.IS_DATABASE_SYNCED,
                CAPreference.IS_ENABLED_THIRD_PARTY_APIS}) CAPreferences.setBoolean(p, true);
        CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false);
    }

    private static Message received(String text, long thread, String number) {
        Message message = new Message();
        message.setData(text);
        message.setMimeType("text/plain");
        message.setType(Message.TYPE_RECEIVED);
        message.setTimestamp(System.currentTimeMillis());
        message.setId(DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(RuntimeEnvironment.getApplication(), message, thread, number));
        return message;
    }

    /** Runs the jobs of the tag as the platform's job service runs them. */
    private static void runJobs(String tag) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                JobManager.instance();
                break;
            } catch (IllegalStateException notYet) {
                Thread.sleep(25);
            }
        }
        for (JobRequest request : new java.util.ArrayList<>(JobManager.instance().getAllJobRequestsForTag(tag)))
            new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("StreamTabTest"), request.getJobId()).executeJobRequest(request, null);
    }

    /** The main screen's stream tab, laid out until a card shows the text. */
    private static View streamShowing(String text) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] stream = new Fragment[1];
        AppTestingKt.awaitMain(5000, () -> {
            for (Fragment f : main.getSlidingTabsFragment().getChildFragmentManager().getFragments())
                if (f instanceof StreamListFragment) stream[0] = f;
            return stream[0] != null;
        });
        return showing(((StreamListFragment) stream[0]).getBinding().messageList, text);
    }

    /** The list, laid out until a card shows the text. */
    private static View showing(View list, String text) {
        AppTestingKt.awaitMain(15000, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
            return PollTesting.findText(list, text) != null;
        });
        return list;
    }

    @Test
    public void aMessageOnTheNewsGetsTheNewsCardReadFromTheNewsFeed() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("reader");
        streamOn();
        StandInServer.put("news", new JSONObject().put("title", "Storm closes the harbour - Coast Daily").put("link", "https://news.example/storm")
                .put("source", "Coast Daily").put("description", "Ferries stay in port").toString());
        Message asked = received("Is the harbour open after the storm?", 11L, "+15550111");
        // the tab's first pass over the message stores the news card: it shows when the tab is opened again
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestingKt.awaitMain(15000, () -> String.valueOf(DataSource.INSTANCE.getStreamCards(RuntimeEnvironment.getApplication(), asked.getId())).contains("google_news_type"));
        assertNotNull(PollTesting.findText(streamShowing("Storm closes the harbour"), "Ferries stay in port"));
        // the tab processes more messages only while it shows fewer than three with cards
        DataSource.INSTANCE.deleteMessage(RuntimeEnvironment.getApplication(), asked.getId());
    }

    @Test
    public void theStreamShowsItsCardsAgainInAViewMadeAnew() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("returner");
        streamOn();
        received("12*7+1", 14L, "+15550114");
        FragmentManager screen = Robolectric.buildActivity(StreamActivity.class).setup().get().getSupportFragmentManager();
        StreamListFragment stream = (StreamListFragment) screen.findFragmentById(R.id.stream_container);
        showing(stream.getBinding().messageList, "12*7+1");
        // as on the way back through the back stack: the same fragment gets a new view
        screen.beginTransaction().detach(stream).commitNow();
        screen.beginTransaction().attach(stream).commitNow();
        assertNotNull(PollTesting.findText(showing(stream.getBinding().messageList, "12*7+1"), "12*7+1"));
    }

    @Test
    public void thousandsOfMessagesWithoutACardAreAllWorkedThrough() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("replier");
        streamOn();
        for (int i = 0; i < 3000; i++) received("ok", 13L, "+15550113");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestingKt.awaitMain(60000, () -> {
            try (android.database.Cursor left = DataSource.INSTANCE.getAllNonProcessedMessages(RuntimeEnvironment.getApplication(), 13L, 1)) {
                return left.getCount() == 0;
            }
        });
    }

    @Test
    public void theFeedDownloadStoresTheAnswerToASumAsTheMessagesCard() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("counter");
        streamOn();
        Message sum = received("What is 12*7+1", 8L, "+15550108");   // not a sum: the feed finds nothing
        Message plain = received("12*7+1", 9L, "+15550109");
        NewMessagesCheckJob.scheduleNewMessageCheckJob();
        runJobs(NewMessagesCheckJob.TAG);
        runJobs("job_feed_download");

        String cards = DataSource.INSTANCE.getStreamCards(RuntimeEnvironment.getApplication(), plain.getId());
        assertTrue(cards, cards.contains("\"rich_card_type\":\"wolfram_type\"") && cards.contains("\"content\":\"85\""));
        assertFalse(DataSource.INSTANCE.getStreamCards(RuntimeEnvironment.getApplication(), sum.getId()).contains("wolfram_type"));
    }

    @Test
    public void theFeedDownloadWaitsForTheNewsCard() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("waiter");
        streamOn();
        StandInServer.put("news", new JSONObject().put("title", "Ferry timetable changes for winter").put("link", "https://news.example/ferry")
                .put("source", "Coast Daily").toString());
        Message asked = received("Did the ferry timetable change?", 12L, "+15550112");
        NewMessagesCheckJob.scheduleNewMessageCheckJob();
        runJobs(NewMessagesCheckJob.TAG);
        // the download waits for the news card's page crawl, which answers on the main thread
        Thread download = new Thread(() -> {
            try {
                runJobs("job_feed_download");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        download.start();
        AppTestingKt.awaitMain(30000, () -> !download.isAlive());

        String cards = DataSource.INSTANCE.getStreamCards(RuntimeEnvironment.getApplication(), asked.getId());
        assertTrue(cards, cards.contains("\"rich_card_type\":\"google_news\"") && cards.contains("Ferry timetable changes"));
    }

    @Test
    public void aMessageNamingACampaignGetsItsCardAndTheAnswerIsPosted() throws Exception {
        StandInServer.start();
        AppTestingKt.signIn("streamer");
        streamOn();
        long pollId = PollTesting.createPoll("streamer", "Lunch", "campaign");
        // the user's polls as the stream keeps them (the tab fetches them too, beside the message load)
        PollUtils.fetchPollList(RuntimeEnvironment.getApplication(), new OptPollingResponseListener() {
            @Override public void onSuccess(String response) {}
            @Override public void onFailure(String response) {}
        });
        AppTestingKt.awaitMain(5000, () -> !PollUtils.isRunning());

        received("Lunch at noon with the team?", 7L, "+15550107");

        View list = streamShowing("Pasta");
        assertNotNull(PollTesting.findText(list, "Lunch at noon with the team?"));

        View card = PollTesting.findText(list, "Pasta");
        String shareRow = RuntimeEnvironment.getApplication().getString(R.string.share_credits, 1.0);
        while (PollTesting.findText(card, shareRow) == null) card = (View) card.getParent();
        PollTesting.findText(card, shareRow).performClick();   // a share picks no choice: the answer below is the only one
        PollTesting.findText(list, "Pasta").performClick();
        AppTestingKt.awaitMain(5000, () -> !StandInServer.get("answers:" + pollId).isEmpty());
        JSONObject answer = new JSONObject(StandInServer.get("answers:" + pollId).get(0));
        assertEquals("streamer", answer.getString("user_id"));
        assertEquals(pollId * 1000 + 2, answer.getLong("choice_id"));
    }
}
