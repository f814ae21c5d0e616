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

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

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
}
