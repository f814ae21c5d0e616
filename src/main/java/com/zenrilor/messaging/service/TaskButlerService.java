/*
 * Queues intents under job id 6 and handles each one only with the wake lock release inherited
 * from WakefulIntentService.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class TaskButlerService extends WakefulIntentService {
    protected void onHandleWork(Intent intent) {
        super.onHandleWork(intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, TaskButlerService.class, 6, work);
    }
}
