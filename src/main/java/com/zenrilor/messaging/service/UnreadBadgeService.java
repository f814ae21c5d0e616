/*
 * Keeps the launcher icon badge in step with the unread message count. update() queues an intent
 * carrying the unread-count action under job id 3. For that action only, onHandleWork reads the
 * count from SmsHelper and passes it to ShortcutBadger.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.messaging.transaction.SmsHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

public class UnreadBadgeService extends SafeJobIntentService {
    private static final String ACTION_UNREAD_COUNT_UPDATED = "com.zenrilor.messaging.intent.action.UNREAD_COUNT_UPDATED";

    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();

        if (ACTION_UNREAD_COUNT_UPDATED.equals(action)) {
            // Any exception while counting or badging is recorded in Crashlytics and ends the job
            // quietly, leaving the badge unchanged.
            try {
                ShortcutBadger.applyCount(getApplicationContext(),
                        SmsHelper.getUnreadMessageCount(this));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    public static void update(Context context) {
        Intent intent = new Intent(context, UnreadBadgeService.class);
        intent.setAction(ACTION_UNREAD_COUNT_UPDATED);
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, UnreadBadgeService.class, 3, work);
    }
}
