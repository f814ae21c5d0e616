package com.zenrilor.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiveTest {
    /** A GSM SMS-DELIVER from +31641600986: "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314480CC8F71D14969741F977FD07";

    @Test
    public void deliveredSmsIsStoredInItsThreadAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        byte[] pdu = new BigInteger(PDU, 16).toByteArray();
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");

        app.sendBroadcast(intent);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 250 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"address", "body", "thread_id"}, null, null, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+31641600986", sms.getString(0));
            assertEquals("How are you?", sms.getString(1));
            try (Cursor thread = app.getContentResolver().query(Telephony.Threads.CONTENT_URI.buildUpon()
                    .appendQueryParameter("simple", "true").build(), new String[]{"_id", "snippet", "read"}, null, null, null)) {
                assertTrue(thread.moveToFirst());
                assertEquals(sms.getLong(2), thread.getLong(0));
                assertEquals("How are you?", thread.getString(1));
                assertEquals(0, thread.getInt(2));
            }
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("How are you?"));
    }

    @Test
    public void downloadedMmsIsStoredInItsThreadAndInTheAppsStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true);
        TelephonyTestProvider.install();
        // the carrier's download of an MMS from 5551234 with one text part (an m-retrieve-conf:
        // a composed m-send-req with its message type changed and the retrieve status "ok" added)
        SendReq mms = new SendReq();
        mms.setFrom(new EncodedStringValue("5551234"));
        mms.setTo(new EncodedStringValue[]{new EncodedStringValue("5550000")});
        mms.setDate(System.currentTimeMillis() / 1000);
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(CharacterSets.UTF_8);
        text.setContentLocation("text.txt".getBytes());
        text.setData("Look at this view".getBytes());
        PduBody body = new PduBody();
        body.addPart(text);
        mms.setBody(body);
        byte[] sendReq = new PduComposer(app, mms).make();
        byte[] retrieveConf = new byte[sendReq.length + 2];
        System.arraycopy(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x99, (byte) 0x80}, 0, retrieveConf, 0, 4);
        System.arraycopy(sendReq, 2, retrieveConf, 4, sendReq.length - 2);
        File download = new File(app.getCacheDir(), "download.pdu");
        Files.write(download.toPath(), retrieveConf);

        app.sendBroadcast(new Intent(app, MmsReceivedReceiver.class)
                .putExtra("file_path", download.getPath()).putExtra("location_url", "http://mmsc.example/1"));

        long thread = com.zenrilor.messaging.utils.Utils.getOrCreateThreadId(app, "5551234");
        await(() -> DataSource.INSTANCE.getMessages(app, thread, 10).stream()
                .anyMatch(m -> "Look at this view".equals(m.getData())));
        try (Cursor stored = app.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[]{"thread_id"}, null, null, null)) {
            assertTrue(stored.moveToFirst());
            assertEquals(thread, stored.getLong(0));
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
