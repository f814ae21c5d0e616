package com.zenrilor.messaging.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.ConfirmMessageUtils;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ScheduledMessageUtils;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CDrunkMessage;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;

/** The alarms of scheduled, expiring, disappearing and confirmed messages, fired as the app schedules them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedMessageReceiversTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        TelephonyTestProvider.install();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void receivedExpiringSmsExplodesWhenItsAlarmFires() throws Exception {
        receive("Meet at the bridge [Expire] 1000");
        await(() -> alarms.peekNextScheduledAlarm() != null);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        await(() -> inboxBody().startsWith("\u231B "));
    }

    @Test
    public void disappearingSmsIsReplacedWhenItsAlarmFires() throws Exception {
        receive("Burn after reading [Disappearing] 1000");
        await(() -> inboxBody().contains("[Disappearing]"));
        long thread = Utils.getOrCreateThreadId(app, "+31641600986");
        await(() -> !new ContactsDatabase(app).getDisappearingMessage(thread).isEmpty()
                && new ContactsDatabase(app).getDisappearingMessage(thread).get(0).getMessageUri() != null);
        DisappearingMessage stored = new ContactsDatabase(app).getDisappearingMessage(thread).get(0);

        new DisappearingMessageUtils(app, 1000, stored.getEmID()).scheduleDisappearingMessage(stored.getMessageUri());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        await(() -> inboxBody().startsWith("\uD83D\uDC7B "));
    }

    @Test
    public void dueScheduledMessageIsSentWhenItsAlarmFires() throws Exception {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        CDrunkMessage due = new CDrunkMessage();
        due.setContent("Happy birthday!");
        due.setRecipientNumber("5551234");
        due.setThreadID(Utils.getOrCreateThreadId(app, "5551234"));
        due.setDelay(DateFormatter.generateFutureTimestamp(1000));
        due.setCreatedAt(String.valueOf(System.currentTimeMillis()));
        new ContactsDatabase(app).addOrUpdateDrunkMessage(due);

        new ScheduledMessageUtils(app, 1000, 7).scheduleMessage();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Happy birthday!", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void dataMessageTheServerDidNotDeliverIsResentBySmsWhenItsAlarmFires() throws Exception {
        fireConfirmAlarm(7301, "key-7301");

        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("On my way", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(1, StandInServer.get("confirm_failed:7301").size());
    }

    @Test
    public void resentDataMessageIsStoredInItsConversationAndLeavesTheSameTextElsewhere() throws Exception {
        Message elsewhere = new Message();
        elsewhere.setData("On my way");
        elsewhere.setMimeType(MimeType.INSTANCE.getTEXT_PLAIN());
        elsewhere.setTimestamp(System.currentTimeMillis());
        DataSource.INSTANCE.insertMessage(app, elsewhere, 7399);
        long thread = fireConfirmAlarm(7302, "key-7302");

        await(() -> DataSource.INSTANCE.getMessages(app, thread, 5).stream().anyMatch(m -> "On my way".equals(m.getData())));
        assertEquals(Message.TYPE_RECEIVED, DataSource.INSTANCE.getMessage(app, elsewhere.getId()).getType());
    }

    @Test
    public void confirmedMessageIsDroppedAfterItsFailureReportKeepsFailing() throws Exception {
        fireConfirmAlarm(7303, "");

        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return new ContactsDatabase(app).getConfirmedMessageWithMID(7301501).getmID() == 0; });
    }

    /** "On my way" sent to 5551234 as a data message of this user (with this api key), unconfirmed when its alarm fires; its thread. */
    private long fireConfirmAlarm(int userID, String apiKey) throws Exception {
        StandInServer.start();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+15557301111");
        CUser me = new CUser();
        me.setUserID(userID);
        me.setName("+15557301111");
        me.setApiKey(apiKey);
        ContactsDatabase db = new ContactsDatabase(app);
        db.addUser(me);
        long thread = Utils.getOrCreateThreadId(app, "5551234");
        // the app's cache of threads outlives each test's phone store, whose thread ids start at 1 again
        com.zenrilor.messaging.data.Conversation.get(app, thread, true);
        ContentValues sent = new ContentValues();
        sent.put("address", "5551234");
        sent.put("body", "On my way");
        sent.put("thread_id", thread);
        long smsId = ContentUris.parseId(app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, sent));
        CConfirmedMessage sentAsData = new CConfirmedMessage();
        sentAsData.setmID(7301501);
        sentAsData.setChannelID(7309);
        sentAsData.setContent("On my way");
        sentAsData.setThreadID(thread);
        sentAsData.setLocalMessageId(smsId);
        long id = db.addOrUpdateConfirmMessage(sentAsData);

        new ConfirmMessageUtils(app, 1000, id).scheduleConfirmMessage();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        return thread;
    }

    /** An SMS from +31641600986 with this text, delivered to the app's SMS receiver. */
    private void receive(String text) {
        // a GSM SMS-DELIVER header for +31641600986 (UCS-2 coding), then the text
        String header = "07911326040000F0040B911346610089F60008208062917314480C";
        byte[] head = new BigInteger(header, 16).toByteArray();
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        pdu[head.length - 1] = (byte) body.length;
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    private String inboxBody() {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"body"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
