/*
 * Schedules a wake-up alarm that broadcasts the message id to ConfirmedMessageReceiver once the
 * delay given to the constructor has passed.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zenrilor.messaging.common.receiver.ConfirmedMessageReceiver;

public class ConfirmMessageUtils {

    private Context mContext;
    private long delayTiming;
    private long messageId;

    public ConfirmMessageUtils(Context mContext, long delayTiming, long messageId) {
        this.mContext = mContext;
        this.delayTiming = delayTiming;
        this.messageId = messageId;
    }

    public void scheduleConfirmMessage() {

        //Message must be scheduled even when phone is locked

        Intent serviceIntent = new Intent(mContext, ConfirmedMessageReceiver.class);
        serviceIntent.putExtra(ConfirmedMessageReceiver.CONFIRM_MESSAGE_ID, messageId);
        // The id cast to int is the request code. A second call for the same message therefore
        // replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent dmPendingIntent = PendingIntent.getBroadcast(mContext, (int)messageId, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Delays up to one hour (3,600,000 ms) count from now on the elapsed clock. Any larger
            // value is used as an absolute wall-clock time in epoch milliseconds.
            if(delayTiming <= 1000*60*60) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTiming, dmPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, delayTiming, dmPendingIntent);
            }
        }

    }
}
