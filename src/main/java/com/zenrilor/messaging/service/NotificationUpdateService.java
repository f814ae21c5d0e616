/*
 * Handles queued notification work by intent action. NOTIFICATIONS_UPDATE calls
 * NotificationManager.update, NOTIFICATIONS_CREATE calls NotificationManager.create, and any other
 * action is ignored. create builds the CREATE intent, and enqueueWork queues every intent under
 * one job id.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.messaging.transaction.NotificationManager;

public class NotificationUpdateService extends SafeJobIntentService {
    private Context context;

    public NotificationUpdateService() {
        // The service is its own context; storing it lets both handler branches pass it on.
        this.context = this;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());
        if ("com.zenrilor.messaging.intent.action.NOTIFICATIONS_UPDATE".equals(intent.getAction())) {
            NotificationManager.update(this.context);
            Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());

        } else if ("com.zenrilor.messaging.intent.action.NOTIFICATIONS_CREATE".equals(intent.getAction())) {
            // The arguments -2 and 2 go to NotificationManager.create unchanged.
            NotificationManager.create(this.context, -2, 2);
            Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());
        }
    }

    /**
     * Enqueues work which will create all notifications
     *
     * @param context to enqueue the work from
     */
    public static void create(Context context) {
        Intent intent = new Intent(context, NotificationUpdateService.class);
        intent.setAction("com.zenrilor.messaging.intent.action.NOTIFICATIONS_CREATE");
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs the same job id for every enqueue of a class; 14 is this class's
        // id, distinct from SyncContactsService's 8.
        JobIntentService.enqueueWork(context, NotificationUpdateService.class, 14, work);
        }

}
