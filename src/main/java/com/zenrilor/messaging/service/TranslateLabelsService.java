/*
 * Refreshes labels in the background. update() builds an intent carrying the translate action and
 * queues it under job id 15. onHandleWork then calls updateBoxes on a fresh ContactsDatabase, but
 * only for that action.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.messaging.database.ContactsDatabase;

public class TranslateLabelsService extends SafeJobIntentService {
    private static final String ACTION_TRANSLATE_LABELS = "com.zenrilor.messaging.intent.action.TRANSLATE_LABELS";

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();

        // Intents with any other action, or with none, do nothing.
        if (ACTION_TRANSLATE_LABELS.equals(action)) {
            ContactsDatabase contactsDatabase = new ContactsDatabase(getApplicationContext());
            contactsDatabase.updateBoxes();
        }


    }

    /**
     * Building the intent here keeps its action equal to the one onHandleWork checks.
     */
    public static void update(Context context) {
        Intent intent = new Intent(context, TranslateLabelsService.class);
        intent.setAction(ACTION_TRANSLATE_LABELS);
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, TranslateLabelsService.class, 15, work);
    }


}
