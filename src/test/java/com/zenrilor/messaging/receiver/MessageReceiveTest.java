/*
 * Drives the app's receive path end to end: a broadcast carrying a raw SMS or an MMS notification
 * reaches the app's receivers. The tests then read the stored rows back through the telephony
 * provider that TelephonyTestProvider installs, and read the notifications that Robolectric's
 * shadow recorded. The SMS test also fires the notification's delete and action intents and
 * watches the inbox flags change. The MMS test plays the carrier by answering the download request
 * the app made through SmsManager. Every wait goes through await, which sleeps and idles the main
 * looper until the asynchronous work has landed.
 */
package com.zenrilor.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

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
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiveTest {
    /** A GSM SMS-DELIVER from +31641600986: "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314480CC8F71D14969741F977FD07";

    @Test
    public void deliveredSmsIsStoredInItsThreadNotifiedAndMarkedSeenAndReadFromItsNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // BigInteger turns the hex into bytes; the first hex pair is below 80, so toByteArray
        // neither prepends a sign byte nor drops a leading zero, and the array matches the hex
        // byte for byte.
        byte[] pdu = new BigInteger(PDU, 16).toByteArray();
        // The "pdus" array and the "format" extra are what
        // Telephony.Sms.Intents.getMessagesFromIntent reads; "3gpp" selects GSM parsing of each
        // PDU.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");

        // The intent names no component, so it reaches whatever receiver the manifest registers
        // for SMS_DELIVER_ACTION.
        app.sendBroadcast(intent);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls at most 250 times at 20 ms, about 5 s, and idles the main looper each round so
        // work posted back to it runs; if nothing appears, get(0) below fails.
        for (int i = 0; i < 250 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No selection is given, so moveToFirst reads whichever inbox row comes first; the
        // broadcast stored only one.
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"address", "body", "thread_id"}, null, null, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+31641600986", sms.getString(0));
            assertEquals("How are you?", sms.getString(1));
            // The "simple" query parameter asks the threads URI for the conversation list form;
            // the thread id must equal the message's thread_id and read stays 0 because nothing
            // has opened it.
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

        // The notice swiped away marks the message seen; its "Mark read" action marks it read
        shown.deleteIntent.send();
        // send only dispatches the intent and the row changes after the receiver runs, so the test
        // polls instead of asserting at once.
        await(() -> inboxFlag(app, "seen") == 1);
        // Seen and read are separate columns: dismissing the notice sets seen and must leave read
        // at 0.
        assertEquals(0, inboxFlag(app, "read"));
        shown.actions[0].actionIntent.send();
        await(() -> inboxFlag(app, "read") == 1);
    }

    /**
     * Reads one column of the first inbox row as an int, or -1 when the inbox is empty, so an
     * empty inbox never satisfies an awaited "== 1".
     */
    private static int inboxFlag(Application app, String column) {
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{column}, null, null, null)) {
            return sms.moveToFirst() ? sms.getInt(0) : -1;
        }
    }

    @Test
    public void mmsAnnouncedByWapPushIsDownloadedStoredInItsThreadAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        // The preference is set before any broadcast, so the receive path runs with the database
        // already marked synced.
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true);
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // Subscription 1 is also put in the broadcast's "subscription" extra and used below to
        // fetch the shadow that records the download.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // the carrier's m-notification-ind: an MMS from 5551234 waiting at a location no other test used (the MMS
        // library keeps the locations it downloaded, and their download receivers, in statics)
        String location = "http://mmsc.example/" + System.nanoTime();
        // The m-notification-ind is assembled by hand: a fixed header run, then the location
        // string and a zero byte that ends it as a text value.
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92,
                (byte) 0x89, 9, (byte) 0x80, '5', '5', '5', '1', '2', '3', '4', 0, (byte) 0x8A, (byte) 0x80,
                (byte) 0x8E, 1, 100, (byte) 0x88, 3, (byte) 0x81, 1, 100, (byte) 0x83});
        ind.write(location.getBytes());
        ind.write(0);

        // setClass delivers straight to PushReceiver whatever the intent filters say; setType
        // gives the WAP content type and "data" holds the PDU.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setClass(app, PushReceiver.class)
                .setType("application/vnd.wap.mms-message").putExtra("data", ind.toByteArray()).putExtra("subscription", 1));

        ShadowSmsManager carrier = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        // The app starts the download asynchronously; the shadow keeps only the last
        // downloadMultimediaMessage call, whose location must match the one announced.
        await(() -> carrier.getLastDownloadedMultimediaMessageParams() != null);
        assertEquals(location, carrier.getLastDownloadedMultimediaMessageParams().getLocationUrl());
        // the carrier downloads the m-retrieve-conf (a composed m-send-req with its type changed and
        // the retrieve status "ok" added) into the app's file and reports success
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
        // As the comment above says, the leading two bytes of the composed PDU are dropped below
        // and four header bytes are written in their place.
        byte[] sendReq = new PduComposer(app, mms).make();
        android.app.PendingIntent downloaded = carrier.getLastDownloadedMultimediaMessageParams().getDownloadedIntent();
        // The target path is the "file_path" extra of the intent wrapped in the app's downloaded
        // PendingIntent, read through the shadow's saved intent.
        try (OutputStream file = new FileOutputStream(shadowOf(downloaded).getSavedIntent().getStringExtra("file_path"))) {
            file.write(new byte[]{(byte) 0x8C, (byte) 0x84, (byte) 0x99, (byte) 0x80});
            file.write(sendReq, 2, sendReq.length - 2);
        }
        // Sending the PendingIntent with RESULT_OK tells the app the download succeeded, which
        // starts its reading and storing of the file.
        downloaded.send(app, Activity.RESULT_OK, null);

        // getOrCreateThreadId returns the thread the sender's message went into, so the app's
        // stored messages can be looked up by it.
        long thread = com.zenrilor.messaging.utils.Utils.getOrCreateThreadId(app, "5551234");
        // Polls up to 10 of the thread's messages in DataSource until one carries the text part.
        await(() -> DataSource.INSTANCE.getMessages(app, thread, 10).stream()
                .anyMatch(m -> "Look at this view".equals(m.getData())));
        try (Cursor stored = app.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[]{"thread_id", "m_type"}, null, null, null)) {
            assertTrue(stored.moveToFirst());
            assertEquals(thread, stored.getLong(0));
            assertEquals(132, stored.getInt(1)); // the notification's row gave way to the retrieved message
            assertEquals(1, stored.getCount());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Look at this view", String.valueOf(shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Polls at most 500 times at 20 ms, about 10 s, idling the main looper between checks, then
     * asserts once more so a condition that never held fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
