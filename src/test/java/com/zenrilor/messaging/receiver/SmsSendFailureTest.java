package com.zenrilor.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.transaction.SmsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsSendFailureTest {

    @Test
    public void carrierRefusalOfASentSmsReachesTheFailureNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        new Transaction(app, SmsHelper.getSendSettings(app)).sendNewMessage(new Message("Running late", "5551234"), 7L);

        // the carrier answers the sent PendingIntent with a generic failure
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams()
                .getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);

        // SentReceiver marks the row on a worker thread, then raises the failure notice
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
    }
}
