/*
 * On each NOTIFY_SMS_FAILURE broadcast, shows a failure toast when the rules below allow it, then
 * posts the failed-message notification.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.klinker.android.send_message.Transaction;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.transaction.NotificationManager;

public class MessageFailedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (Transaction.NOTIFY_SMS_FAILURE.equals(intent.getAction())) {
            // No isDM extra, or isDM false, always toasts. isDM true toasts only when
            // SHOW_DUPLICATED_FAILED_MESSAGES is on.
            if (intent.hasExtra("isDM")) {
                boolean isDM = intent.getBooleanExtra("isDM", false);
                if (isDM && CAPreferences.getBoolean(CAPreference.SHOW_DUPLICATED_FAILED_MESSAGES)) {
                    Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
                } else if(!isDM) {
                    // Show a toast to the user
                    Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
                }
            } else {
                // Show a toast to the user
                Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();

            }


            // Reached for every failure broadcast, whether or not a toast appeared.
            NotificationManager.notifyFailed(context);
        }
    }
}
