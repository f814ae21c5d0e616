/*
 * Background work queue that, for one contact, uploads a CSV and stores message stats when several
 * conditions all hold. Callers enqueue an Intent through enqueueWork. onHandleWork reads the
 * contact id and the import flags from its extras, checks the conditions, normalises the number
 * and hands the work to UploadUtil.
 */
package com.zenrilor.messaging.crushh.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.Utils;

public class UploadAndStatsService extends SafeJobIntentService {

    static public String TAG = "UploadAndStatsService";

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent work) {
        // All work for this service shares job id 1, the id JobIntentService uses to group work
        // for the same service class.
        JobIntentService.enqueueWork(context, UploadAndStatsService.class, 1, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String contactId = intent.getStringExtra("EXTRA_CONTACT_ID");
        // Either a WhatsApp import or a LINE import sets the single imported flag that is passed
        // on to the upload.
        boolean importedWtsp = intent.getBooleanExtra("EXTRA_WHATSAPP_IMPORTED", false) ||
                intent.getBooleanExtra("EXTRA_LINE_IMPORTED", false);
        // The contact id must be a possible phone number for the device country. A logged-in user
        // must be stored. The whole database must already have been uploaded once. The MEI login
        // and stats-analytics preferences must both be on.
        boolean isNumber =
                (CrushhUtils.isPossibleNumber(contactId) && CrushhUtils.getLoggedInUser(this) != null
                        && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                        && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES));
        // The app must also be the default SMS app, or the intent is consumed without doing
        // anything.
        if (isNumber && Utils.isDefaultSmsApp(this)) {
            // The number is reformatted for the device country and its separators are stripped
            // before the upload uses it.
            contactId = CrushhUtils.getFormattedNumber(contactId);
            Log.d(TAG, "onHandleIntent method called in UploadAndStatsService class");
            UploadUtil.uploadCsvFileAndDumpStatsInDB(this, contactId, importedWtsp);
        }
    }
}
