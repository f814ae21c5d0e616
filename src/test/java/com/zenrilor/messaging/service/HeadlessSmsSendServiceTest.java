/*
 * Delivers a respond-via-message intent, as sent after a rejected call, to HeadlessSmsSendService
 * and checks that the reply went out as an SMS on subscription 1. The recipient comes from the
 * smsto: URI and the text from EXTRA_TEXT; the shadow SmsManager records the multipart send.
 */
package com.zenrilor.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zenrilor.messaging.common.CAPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class HeadlessSmsSendServiceTest {

    @Test
    public void quickReplyToARejectedCallIsSentBySms() {
        CAPreferences.init(RuntimeEnvironment.getApplication());
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");

        // Calling onHandleIntent directly runs the work on the test thread, so the send is
        // recorded before the next line.
        Robolectric.buildIntentService(HeadlessSmsSendService.class, intent).create().get().onHandleIntent(intent);

        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        // The parts are joined because the text is sent as a multipart message; together they must
        // equal the input.
        assertEquals("Can't talk now", String.join("", sent.getParts()));
    }
}
