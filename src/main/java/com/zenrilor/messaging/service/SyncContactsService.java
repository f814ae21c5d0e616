/*
 * Queued job that syncs contacts only when the device is online, the user is logged in with an
 * active user id and contact-sync consent is given. A full-sync extra hands the work to
 * ContactSync.app_launched. Otherwise only the numbers in the contact-list extra are loaded and
 * synced, with the by-date flag and a preferences editor passed along.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.ContactSync;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.ArrayList;

public class SyncContactsService extends SafeJobIntentService {
    public SyncContactsService() {
        // Default constructor
    }

    public static void enqueueWork(Context context, Intent work) {
        // Job id 8 must stay fixed for this class, as JobIntentService requires.
        JobIntentService.enqueueWork(context, SyncContactsService.class, 8, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        //If the user is not registered/logged in then do nothing as these data syncs would not be useful
        ContactsDatabase db = new ContactsDatabase(MessagingApp.application.getApplicationContext());
        // A user id of -1 fails the checks below and the job does nothing.
        int userID =  db.getMyActiveUserID();
        // All four conditions must hold; otherwise the intent's extras are never read.
        if(QuickCommonAPIs.isConnected(getApplicationContext())
                && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && userID!= -1
                && CAPreferences.getBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED))
        {
            // Without the extra this is false, so the partial path runs.
            boolean doFullSync = intent.getBooleanExtra("EXTRA_FULL_CONTACT_SYNC", false);
            // If we want, we can sync all contacts
            if (doFullSync) {
                ContactSync.app_launched(this);
            }
            else
            {
                ArrayList<String> numberList = intent.getStringArrayListExtra("EXTRA_CONTACT_LIST");
                boolean byDate = intent.getBooleanExtra("EXTRA_CONTACT_BYDATE", false);
                SharedPreferences sharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // A null or empty number list does nothing. The editor is only handed to
                // syncContacts, so no preference change is made here.
                if (numberList != null && !numberList.isEmpty()) {
                    try {
                        ContactList contactList = ContactList.getByNumbers(numberList, false);
                        ContactSync.syncContacts(contactList, editor, byDate, false, null);
                    } catch (Exception e) {
                        // Exceptions from loading or syncing are printed and swallowed, so the job
                        // still finishes normally.
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
