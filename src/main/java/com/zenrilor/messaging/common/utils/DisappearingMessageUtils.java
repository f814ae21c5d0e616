/*
 * Schedules the wake-up alarm that sends a disappearing message's id and URI to
 * DisappearingMessageReceiver, then saves that URI on the message's stored record. The alarm and
 * the record then point at the same message. The delay and id come from the constructor.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.zenrilor.messaging.common.receiver.DisappearingMessageReceiver;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.DisappearingMessage;

public class DisappearingMessageUtils {

    private Context mContext;
    private long delayTiming;
    public long dmID;

    public DisappearingMessageUtils(Context mContext, long delayTiming, long dmID) {
        this.mContext = mContext;
        this.delayTiming = delayTiming;
        this.dmID = dmID;
    }

    public void scheduleDisappearingMessage(Uri messageUri) {

        Intent serviceIntent = new Intent(mContext, DisappearingMessageReceiver.class);
        serviceIntent.putExtra("com.zenrilor.messaging.DISAPPEARING_ID", dmID);
        // A null URI is sent as an empty string, so the extra is always present.
        serviceIntent.putExtra("com.zenrilor.messaging.DISAPPEARING_URI", (messageUri == null) ? "" : messageUri.toString());
        // dmID cast to int is the request code, so rescheduling the same id replaces the earlier
        // alarm.
        PendingIntent dmPendingIntent = PendingIntent.getBroadcast(mContext, (int)dmID, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Up to one hour is a delay from now; larger values are an absolute epoch time in
            // milliseconds.
            if(delayTiming <= 1000*60*60) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTiming, dmPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, delayTiming, dmPendingIntent);
            }
        }

        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        // Expects a stored record for dmID, since the result is used directly. The URI, possibly
        // null, overwrites the one it held.
        DisappearingMessage disappearDataModel = contactsDatabase.getDisappearingMessageByDmId(dmID);
        disappearDataModel.setMessageUri(messageUri);
        contactsDatabase.addOrUpdateDisappearingMessage(disappearDataModel);

    }

}
