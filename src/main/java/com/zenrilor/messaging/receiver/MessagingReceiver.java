/*
 * Filters the SMS broadcasts it receives and hands each accepted intent to SmsReceivedHandler on a
 * new background thread.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

import com.zenrilor.messaging.handler.SmsReceivedHandler;
import com.zenrilor.messaging.utils.Utils;

/**
 * Receives incoming SMS. As the default SMS app the system delivers them with SMS_DELIVER (and the
 * app must store them); SMS_RECEIVED, which every app gets, is handled only while the app is not
 * the default, so a message is never stored twice. The work runs off the main thread.
 */
public class MessagingReceiver extends BroadcastReceiver {
    private static final String TAG = MessagingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean deliver = Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action);
        boolean received = Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action);
        // SMS_DELIVER always passes, and SMS_RECEIVED passes only when the app is not the default.
        // Any other action, or SMS_RECEIVED while the app is the default, returns here.
        if (!deliver && !(received && !Utils.isDefaultSmsApp(context))) return;
        Log.d(TAG, "onReceive " + action);

        // The application context is used because the thread outlives both this call and the
        // receiver's context.
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast pending until finish is called, which the finally block does
        // even when the handler throws.
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                new SmsReceivedHandler(appContext).newSmsReceived(intent);
            } finally {
                result.finish();
            }
        }, "MessagingReceiver").start();
    }
}
