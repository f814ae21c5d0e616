/*
 * Schedules a wake-up alarm that sends an expiring message's id and URI to ExpiredMessageReceiver
 * after the delay given to the constructor.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.zenrilor.messaging.common.receiver.ExpiredMessageReceiver;

public class ExpiredMessageUtils {

    private Context mContext;
    private long delayTiming;
    private long emID;

    public ExpiredMessageUtils(Context mContext, long delayTiming, long emID) {
        this.mContext = mContext;
        this.delayTiming = delayTiming;
        this.emID = emID;
    }

    public void scheduleExplodeMessage(Uri messageUri) {

        //Message must be scheduled even when phone is locked
        Intent serviceIntent = new Intent(mContext, ExpiredMessageReceiver.class);
        serviceIntent.putExtra("com.zenrilor.messaging.EXPLODE_ID", emID);
        // A null URI travels as an empty string, so the receiver always finds the extra.
        serviceIntent.putExtra("com.zenrilor.messaging.EXPLODE_URI", (messageUri == null) ? "" : messageUri.toString());
        // emID cast to int is the request code, so a second call with the same id replaces the
        // earlier alarm and its extras.
        PendingIntent emPendingIntent = PendingIntent.getBroadcast(mContext, (int)emID, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Up to one hour is a delay from now on the elapsed clock; larger values are an
            // absolute epoch time in milliseconds.
            if(delayTiming <= 1000*60*60) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTiming, emPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, delayTiming, emPendingIntent);
            }
        }

    }

}
