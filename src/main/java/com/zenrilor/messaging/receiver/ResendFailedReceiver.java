/*
 * Passes resend-failed broadcasts to ResendFailedHandler on a new thread, and drops them when the
 * context or intent is null.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.handler.ResendFailedHandler;

public class ResendFailedReceiver extends BroadcastReceiver {

    /**
     * onReceive never compares the action with this value, so any delivered intent reaches the
     * handler.
     */
    public static String RESEND_FAILED = "com.zenrilor.RESEND_FAILED";

    @Override
    public void onReceive(final Context c, final Intent intent) {
        if (intent == null || c == null) {
            return;
        }

        // Handler work stays off the main thread.
        new Thread(() -> new ResendFailedHandler(c).resendFailed(intent)).start();
    }
}
