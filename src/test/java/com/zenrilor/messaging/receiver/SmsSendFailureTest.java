/*
 * Sends one SMS through a Transaction, then plays the carrier refusing it by firing the sent
 * PendingIntent with a failure code, and finally uses the failure notification's two actions. The
 * shadow SmsManager for subscription 1 records each multipart send. refuse reads that record and
 * then clears it, so a resend shows up as a fresh record. Outcomes are read from the count of
 * failed rows and from notification 4695, both polled through await.
 */
package com.zenrilor.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SmsSendFailureTest {

    /** The failure notice of a refused SMS; its actions send the message again, or delete it. */
    @Test
    public void carrierRefusalOfASentSmsReachesTheFailureNoticeWhoseActionsResendOrDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        ShadowSmsManager carrier = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // The thread is created first so sendNewMessage can store the outgoing row under it.
        long thread = Utils.getOrCreateThreadId(app, "5551234");
        new Transaction(app, SmsHelper.getSendSettings(app)).sendNewMessage(new Message("Running late", "5551234"), thread);

        // the carrier answers the sent PendingIntent with a generic failure: SentReceiver marks the
        // row failed on a worker thread, then the failure toast and notice come
        refuse(app, carrier);
        // Both the toast and the notice must be present before asserting, since they follow the
        // row update.
        await(() -> ShadowToast.getTextOfLatestToast() != null && notices.getNotification(4695) != null);
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, failed(app));

        // "Resend" sends the failed text again and drops the notice
        notices.getNotification(4695).actions[0].actionIntent.send();
        // refuse cleared the last record, so a non-null one proves the resend went out; failed
        // must also drop back to 0.
        await(() -> carrier.getLastSentMultipartTextMessageParams() != null && failed(app) == 0);
        assertEquals("Running late", String.join("", carrier.getLastSentMultipartTextMessageParams().getParts()));
        await(() -> notices.getNotification(4695) == null);

        // refused again, "Delete" removes the failed message and the notice
        refuse(app, carrier);
        // This second refuse reads the resend's record, so it depends on the resend above having
        // been recorded.
        await(() -> failed(app) == 1 && notices.getNotification(4695) != null);
        Notification notice = notices.getNotification(4695);
        notice.actions[1].actionIntent.send();
        await(() -> failed(app) == 0 && notices.getNotification(4695) == null);
        // Querying every SMS row, not just failed ones, shows Delete removed the row instead of
        // changing its type.
        try (Cursor all = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, all.getCount());
        }
    }

    /**
     * Reads the record before clearing it and fires only the first part's sent intent, which
     * covers a text short enough for one part.
     */
    private static void refuse(Application app, ShadowSmsManager carrier) throws Exception {
        ShadowSmsManager.TextMultipartParams sent = carrier.getLastSentMultipartTextMessageParams();
        carrier.clearLastSentMultipartTextMessageParams();
        sent.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
    }

    /**
     * Counts rows whose type is MESSAGE_TYPE_FAILED; the selection is a literal built from the
     * constant.
     */
    private static int failed(Application app) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "type = " + Telephony.Sms.MESSAGE_TYPE_FAILED, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Same bounded poll as elsewhere: at most 500 rounds of 20 ms with the main looper idled, then
     * a final assert.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
