package com.zenrilor.messaging.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.testutil.TelephonyTestProvider;
import com.zenrilor.messaging.autopilot.AutopilotHelper;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.crushh.events.AutopilotReplyEvent;
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.poll.models.PollDiscussionsItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Pushes of each handled type, handed to the manifest's messaging service as FCM hands them. */
@RunWith(RobolectricTestRunner.class)
public class CFirebaseMessagingServiceTest {
    static final String ME = "+12025550100", HASH = "HASHEDME";
    Application app;
    CFirebaseMessagingService service;
    final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(CFirebaseMessagingService.class);
        EventBus.getDefault().removeAllStickyEvents();
        // screens an earlier test class left open stay subscribed (a thread's MessageListFragment takes the sticky CreditsDebitEvent)
        java.lang.reflect.Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object screen : new ArrayList<>(((java.util.Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) EventBus.getDefault().unregister(screen);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(AutopilotReplyEvent event) {
        events.add(event);
    }

    /** Signs in a user with the server's ids, as the login leaves them. */
    static CUser signIn(Application app) {
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, ME);
        CAPreferences.setString(CAPreference.HASHED_USER_ID, HASH);
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, "ENC");
        CUser user = new CUser();
        user.setUserID(77);
        user.setName(ME);
        user.setApiKey("key77");
        user.setActiveUser(1);
        new ContactsDatabase(app).addUser(user);
        return user;
    }

    void push(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until a server answer has been handled. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    List<MeiNotification> stored() {
        return new ContactsDatabase(app).getUnreadNotifications();
    }

    /** The phone's SMS store, granted to the app: its rows as "address|body|type". */
    List<String> sms() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"address", "body", "type"}, null, null, "_id")) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        }
        return rows;
    }

    void phoneStore() {
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    }

    /** A data message from +12025550199 as the server hands it on: posted by its sender, then pushed. */
    void receive(long msgID, String text) throws Exception {
        waitFor(() -> MessagingApp.application.hybridDecrypt != null);
        StandInServer.put("post:" + msgID, new JSONObject().put("userID", 88).put("content",
                EncryptUtils.attemptEncrypt(text, EncryptUtils.getMyPublicKeysetHandle(app), app)).toString());
        push("type", "1", "msgID", "" + msgID, "channelID", "9", "targetNumber", ME, "senderNumber", "+12025550199",
                "senderFCMID", "fcm-88", "isFirst", "1");
    }

    /** A data message this user sent (its phone row and its server record); the row's uri. */
    Uri sent(long msgID, String text) {
        ContentValues row = new ContentValues();
        row.put("address", "+12025550199");
        row.put("body", text + " [Data Messaging]");
        row.put("status", Telephony.Sms.STATUS_PENDING);
        Uri uri = app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, row);
        CMessage message = new CMessage();
        message.setMessageID(msgID);
        message.setChannelID(9);
        message.setContent(text);
        message.setLocalMessageId(ContentUris.parseId(uri));
        new ContactsDatabase(app).addMessage(message);
        return uri;
    }

    @Test
    public void messageToContactIsFetchedStoredNotifiedAndConfirmed() throws Exception {
        CUser me = signIn(app);
        phoneStore();
        receive(501, "See you at noon");
        assertEquals("+12025550199|See you at noon [Data Messaging]|1", sms().get(0));
        assertTrue(text(posted().get(0)).contains("See you at noon"));
        waitFor(() -> StandInServer.get("confirmed:" + me.getUserID()).stream().anyMatch(c -> c.contains("\"msgID\":\"501\"")));
        assertTrue(StandInServer.get("confirmed:" + me.getUserID()).stream().anyMatch(c -> c.contains("\"msgID\":\"501\"")));
    }

    @Test
    public void textForAnUnreadableReceiverKeyIsNotHandedBackAsEncrypted() {
        waitFor(() -> MessagingApp.application.hybridDecrypt != null);
        String notAKey = android.util.Base64.encodeToString("old-key".getBytes(), android.util.Base64.DEFAULT);
        assertEquals(null, EncryptUtils.attemptEncrypt("See you at noon", notAKey, app));
    }

    @Test
    public void followConversationMessageIsStoredInItsFollowThread() throws Exception {
        CUser me = signIn(app);
        phoneStore();
        waitFor(() -> MessagingApp.application.hybridDecrypt != null);
        StandInServer.put("post:560", new JSONObject().put("userID", 91).put("content",
                EncryptUtils.attemptEncrypt("About your poll", EncryptUtils.getMyPublicKeysetHandle(app), app)).toString());
        push("type", "91", "msgID", "560", "channelID", "12", "targetNumber", ME, "senderNumber", "+85991",
                "senderFCMID", "fcm-91", "isFirst", "0");
        assertEquals("+85991|About your poll [Data Messaging]|1", sms().get(0));
        long thread = com.zenrilor.messaging.utils.Utils.getThreadId(app, "+85991");
        assertTrue(PollFollowConversationHelper.getFollowConversationIds(PreferenceManager.getDefaultSharedPreferences(app)).contains(thread));
        waitFor(() -> StandInServer.get("confirmed:" + me.getUserID()).stream().anyMatch(c -> c.contains("\"msgID\":\"560\"")));
        assertTrue(StandInServer.get("confirmed:" + me.getUserID()).stream().anyMatch(c -> c.contains("\"msgID\":\"560\"")));
    }

    @Test
    public void groupMessageIsStoredAsAnMmsOfItsGroup() throws Exception {
        signIn(app);
        phoneStore();
        StandInServer.put("post:570", new JSONObject().put("userID", 88).put("messageType", 2).put("content", "Team lunch at 1").toString());
        push("type", "90", "msgID", "570", "channelID", "13", "targetNumber", ME + ",+12025550188", "senderNumber", "+12025550199",
                "senderFCMID", "fcm-88", "isFirst", "0");
        try (Cursor part = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"text"}, "ct = 'text/plain'", null, null)) {
            assertTrue(part.moveToFirst());
            assertEquals("Team lunch at 1 [Data Messaging]", part.getString(0));
        }
    }

    @Test
    public void messageWithTwoPicturesIsStoredOnce() throws Exception {
        signIn(app);
        phoneStore();
        String pictures = "[{\"part_type\":\"image/jpeg\",\"part_media_path\":\"a.jpg\"},{\"part_type\":\"image/jpeg\",\"part_media_path\":\"b.jpg\"}]";
        StandInServer.put("post:575", new JSONObject().put("userID", 88).put("messageType", 2).put("content", "Our holiday").put("parts", pictures).toString());
        Bundle bundle = new Bundle();
        String[] keyValues = {"type", "90", "msgID", "575", "channelID", "14", "targetNumber", ME + ",+12025550188",
                "senderNumber", "+12025550199", "senderFCMID", "fcm-88", "isFirst", "0"};
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        // FCM hands a push to the service on a worker thread, where the pictures are fetched
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor mms = app.getContentResolver().query(Uri.parse("content://mms"), new String[]{"_id"}, null, null, null)) {
            assertEquals(1, mms.getCount());
        }
    }

    @Test
    public void senderRemovingAMessageDeletesItFromThePhone() throws Exception {
        signIn(app);
        phoneStore();
        String[] types = {"50", "52"};
        for (int i = 0; i < types.length; i++) {
            receive(520 + i, "Typo " + i);
            waitFor(() -> new ContactsDatabase(app).getMessageFromMessageID(520 + types.length - 1).getMessageID() > 0);
            push("type", types[i], "msgID", "" + (520 + i), "channelID", "9", "senderID", "88", "senderNumber", "+12025550199");
            assertTrue(types[i], sms().isEmpty());
        }
    }

    @Test
    public void smsNamedByTheServerIsRemoved() {
        phoneStore();
        ContentValues row = new ContentValues();
        row.put("address", "+12025550123");
        row.put("body", "Sent twice [Data Messaging]");
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row);
        push("type", "51", "number", "+12025550123", "content", "Sent twice");
        assertTrue(sms().isEmpty());
    }

    @Test
    public void ownMessageIsMarkedDeliveredOnTheReceipt() {
        signIn(app);
        phoneStore();
        Uri uri = sent(530, "On my way");
        push("type", "2", "msgID", "530", "channelID", "9", "senderNumber", ME);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"status"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Telephony.Sms.STATUS_COMPLETE, c.getInt(0));
        }
    }

    @Test
    public void readReceiptMarksTheOwnMessageRead() {
        signIn(app);
        phoneStore();
        sent(535, "Call me later");
        com.zenrilor.messaging.database.model.Message kept = new com.zenrilor.messaging.database.model.Message();
        kept.setType(com.zenrilor.messaging.database.model.Message.TYPE_SENT);
        kept.setData("Call me later");
        kept.setMimeType("text/plain");
        kept.setTimestamp(System.currentTimeMillis());
        long id = DataSource.INSTANCE.insertMessage(app, kept, 3, false);
        push("type", "4", "msgID", "535", "channelID", "9");
        assertTrue(DataSource.INSTANCE.getMessage(app, id).getRead());
    }

    @Test
    public void reactionToOwnMessageFlagsItAndIsNotified() {
        signIn(app);
        phoneStore();
        sent(540, "Dinner at 8?");
        push("type", "3", "msgID", "540", "channelID", "9", "senderNumber", ME, "flag", "2", "flagText", "love");
        assertEquals("+12025550199|Dinner at 8? [Data Messaging][Flag:2]|2", sms().get(0));
        assertEquals("Someone reacted love to your message",
                String.valueOf(posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void undecryptableMessageAsksForAResendThenShowsAPlaceholder() throws Exception {
        CUser me = signIn(app);
        phoneStore();
        waitFor(() -> MessagingApp.application.hybridDecrypt != null);
        StandInServer.put("post:580", new JSONObject().put("userID", 88).put("content", "bm90IGZvciB5b3U=").toString());
        push("type", "1", "msgID", "580", "channelID", "14", "targetNumber", ME, "senderNumber", "+12025550199",
                "senderFCMID", "fcm-88", "isFirst", "0");
        assertTrue(StandInServer.get("resend:" + me.getUserID()).stream().anyMatch(c -> c.contains("\"msgID\":\"580\"")));
        assertTrue(sms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals("This message could not be decrypted", new ContactsDatabase(app).getMessageFromMessageID(580).getContent());
    }

    @Test
    public void peerMessageIsStoredAndNotified() {
        phoneStore();
        push("type", "93", "targetNumber", ME, "senderNumber", "+12025550123", "message_body", "Lunch tomorrow?");
        assertEquals("+12025550123|Lunch tomorrow?|1", sms().get(0));
        assertTrue(text(posted().get(0)).contains("Lunch tomorrow?"));
    }

    @Test
    public void meiNoticeIsStoredWithoutNotification() {
        push("type", "200", "reply_text", "Mei noticed your late replies");
        assertTrue(stored().stream().anyMatch(n -> "Mei noticed your late replies".equals(n.getBody()) && n.getType() == 200));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void meiNotificationsAreShownAndStored() {
        String[][] cases = {
                {"209", "Weekly recap", "You wrote 40 messages", "You wrote 40 messages"},
                {"219", "Poll closed", "See who won", "See who won"},
                {"213", "Start a chat", "", "The creator of the poll \"Lunch\" would like to chat with you"},
                {"214", "Start a chat", "", "Sam, who answered your poll \"Lunch\", accepted your chat request"},
                {"215", "Start a chat", "", "The person who answered your poll \"Lunch\" (Sam) declined your chat request"},
        };
        for (String[] c : cases) {
            push("type", c[0], "header", c[1], "text", c[2], "poll_id", "5", "poll_title", "Lunch",
                    "recipient_nickname", "Sam", "credits_per_message", "2");
            Notification n = posted().get(0);
            assertEquals(c[0], c[1], String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(c[0], c[3], text(n));
            MeiNotification row = stored().get(stored().size() - 1);
            assertEquals(c[0], c[3], row.getBody());
            assertEquals(Integer.parseInt(c[0]), row.getType());
        }
    }

    @Test
    public void creatorEndingTheChatEndsItsConversation() {
        PollDiscussionsItem discussion = new PollDiscussionsItem();
        discussion.setPollId(9);
        discussion.setParticipationType("recipient");
        discussion.setThreadId("31");
        discussion.setStatus("approved");
        PollsDBHelper.getInstance(app).add(discussion);

        push("type", "217", "poll_id", "9", "poll_title", "Lunch");
        assertEquals("The creator of the poll \"Lunch\" ended the chat", text(posted().get(0)));
        assertTrue(new ConversationPrefsHelper(app, 31).isConversationEnded());
        assertNotNull(EventBus.getDefault().getStickyEvent(RefreshNeededEvent.class));
    }

    @Test
    public void respondentEndingTheChatEndsItsFollowThread() {
        phoneStore();
        CUser respondent = new CUser();
        respondent.setUserID(91);
        respondent.setUserIdHash("RESPONDENT");
        new ContactsDatabase(app).addUser(respondent);
        ContentValues row = new ContentValues();
        row.put("address", "+85991");
        row.put("body", "Thanks for answering");
        long thread;
        try (Cursor c = app.getContentResolver().query(app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, row),
                new String[]{"thread_id"}, null, null, null)) {
            c.moveToFirst();
            thread = c.getLong(0);
        }
        PollDiscussionsItem discussion = new PollDiscussionsItem();
        discussion.setPollId(10);
        discussion.setParticipationType("creator");
        discussion.setThreadId(String.valueOf(thread));
        PollsDBHelper.getInstance(app).add(discussion);

        push("type", "216", "poll_id", "10", "poll_title", "Lunch", "recipient_user_id", "RESPONDENT", "recipient_nickname", "Sam");
        assertEquals("The chat about your poll \"Lunch\" was ended by Sam", text(posted().get(0)));
        assertEquals("recipient_ended_conversation", PollsDBHelper.getInstance(app).getPollDiscussionItem(thread).getStatus());
        assertTrue(new ConversationPrefsHelper(app, thread).isConversationEnded());
    }

    @Test
    public void pollToModerateIsNotifiedWithItsReviewPage() {
        push("type", "203", "poll_id", "12");
        assertTrue(text(posted().get(0)).contains("12"));
    }

    @Test
    public void pollResultIsStoredAndNotified() {
        push("type", "206", "poll_id", "14", "poll_title", "Best pizza", "winner_selected", "true", "bid_type", "winner");
        com.zenrilor.messaging.crushh.models.PollModerateResults result = PollsDBHelper.getInstance(app).getAllPollsModeratedArrayList()
                .stream().filter(p -> p.getPollId() == 14).findFirst().get();
        assertEquals("Closed", result.getStatus());
        assertEquals("Best pizza", result.getTitle());
        assertTrue(result.isWinnerSelected());
        assertEquals("Your poll has closed", text(posted().get(0)));
    }

    @Test
    public void meiAlertIsFetchedAndStored() {
        signIn(app);
        StandInServer.put("number_of:" + HASH, ME);
        StandInServer.put("history:" + ME, System.currentTimeMillis() + "|+15550142|2");
        String id = String.valueOf(Math.abs((ME + "+15550142").hashCode() % 1_000_000));
        push("type", "202", "mei_message_id", id);
        waitFor(() -> !MeiMessagesDBHelper.getInstance(app).getAllMeiMessagesArrayList().isEmpty());
        MeiMessage alert = MeiMessagesDBHelper.getInstance(app).getAllMeiMessagesArrayList().get(0);
        assertEquals(id, String.valueOf(alert.getMeiMessageId()));
        assertEquals("You sent 1 messages to +15550142 and got 0 back.", alert.getMeiMessageText());
    }

    @Test
    public void colorPredictionIsStoredUnseen() {
        CAPreferences.setBoolean(CAPreference.COLOR_PREDICTION_SEEN, true);
        push("type", "212", "prediction", "#3F51B5");
        assertEquals("#3F51B5", CAPreferences.getString(CAPreference.AI_COLOR_PREDICTED));
        assertTrue(CAPreferences.getBoolean(CAPreference.HAS_BEEN_COLOR_PREDICTED));
        assertFalse(CAPreferences.getBoolean(CAPreference.COLOR_PREDICTION_SEEN));
    }

    @Test
    public void subscriptionChangeIsStoredAndAnnounced() {
        push("type", "218", "subscriber", "true", "subscription_status", "active",
                "subscription_end_timestamp", "1800000000", "subscription_auto_renewal", "true", "subscription_renewal_count", "3");
        assertTrue(CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER));
        assertEquals("active", CAPreferences.getString(CAPreference.SUBSCRIPTION_STATUS));
        assertEquals("1800000000", CAPreferences.getString(CAPreference.SUBSCRIPTION_END_TIMESTAMP));
        assertTrue(CAPreferences.getBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL));
        assertNotNull(EventBus.getDefault().getStickyEvent(SubscriptionChangeEvent.class));
    }

    @Test
    public void creditChangeRefreshesTheBalance() {
        signIn(app);
        CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, "10");
        StandInServer.put("credits:" + HASH, "25 bought");
        push("type", "207");
        waitFor(() -> !"10".equals(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)));
        assertEquals("25", CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE));
        assertEquals(15.0, EventBus.getDefault().getStickyEvent(CreditsDebitEvent.class).getmDiff(), 0.001);
    }

    @Test
    public void contactPushStartsAContactSync() throws Exception {
        // JobIntentService keeps the scheduler of the first application it met (an earlier test's)
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        push("type", "60", "targetNumber", "+15550123");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(8));
    }

    @Test
    public void askFirstAutopilotReplyIsOfferedInANotification() {
        AutopilotHelper.rememberContactThread(app, "CONTACTHASH", 42);
        push("type", "94", "autopilot_reply", "See you at 6", "autopilot_mode", "ask_first", "sender_number", "CONTACTHASH");
        assertEquals("See you at 6", text(posted().get(0)));
        AutopilotReplyEvent event = (AutopilotReplyEvent) events.get(0);
        assertEquals("42", event.getThreadId());
        assertEquals("See you at 6", event.getReply());
    }

    @Test
    public void recipientsNewPublicKeyIsKeptWhenTheyCouldNotDecrypt() {
        CUser them = new CUser();
        them.setUserID(88);
        them.setName("+12025550199");
        them.setPublicKey("old-key");
        new ContactsDatabase(app).addUser(them);
        push("type", "53", "msgID", "610", "channelID", "9", "recipientNumber", "+12025550199", "recipientPublicKey", "new-key");
        assertEquals("new-key", new ContactsDatabase(app).getPublicKeyByNumber("+12025550199"));
    }

    @Test
    public void deliveredReceiptFromTheRecipientIsSynced() {
        CUser me = signIn(app);
        CConfirmedMessage waiting = new CConfirmedMessage();
        waiting.setmID(502);
        new ContactsDatabase(app).addOrUpdateConfirmMessage(waiting);
        push("type", "2", "msgID", "502", "channelID", "9", "senderNumber", "+12025550199");
        List<String> synced = StandInServer.get("synced:" + me.getUserID());
        assertTrue(synced.get(synced.size() - 1).contains("\"msgID\":\"502\""));
        assertEquals(0, new ContactsDatabase(app).getConfirmedMessageWithMID(502).getmID());
    }
}
