/*
 * onCreate sets up the toolbar and, on first creation only, puts a SettingsFragment for the chosen
 * xml into content_frame. After a recreate, the fragment manager restores the fragment itself. The
 * platform fragment manager is used throughout, including in onBackPressed.
 */
package com.zenrilor.messaging.ui.settings;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.zenrilor.R;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.MeiUserContentProvider;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Hosts the settings screens: the root list (R.xml.settings), or the category an intent names
 * with the "category" extra (an xml resource id). A category picked from the list is shown in its
 * place, Back returns to the list.
 */
public class SettingsActivity extends CACompatActivity {
    public static final String EXTRA_CATEGORY = "category";

    /**
     * The default shared preferences, which the hosted screens reach through getPrefs.
     */
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);
        showBackButton(true);

        // Skipped on recreation, so the restored fragment is not replaced by a new one.
        if (savedInstanceState == null) {
            // Without the extra, the root settings list is shown.
            int category = getIntent().getIntExtra(EXTRA_CATEGORY, R.xml.settings);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, SettingsFragment.newInstance(category), "settings_fragment_tag")
                    .commit();
        }
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /** Writes this device user's online status (CFirebaseMessagingService.FIREBASE_CFMS_STATUS_*). */
    public void updateMyLocalStatus(int status) {
        // Only the row with the active user id is updated; if no row has that id, nothing changes.
        int userId = new ContactsDatabase(this).getMyActiveUserID();
        ContentValues values = new ContentValues(1);
        // Only the status column is written.
        values.put("status", status);
        getContentResolver().update(MeiUserContentProvider.CONTENT_URI, values, "userID = ?",
                new String[]{String.valueOf(userId)});
    }

    @Override
    public void onBackPressed() {
        // Pops one category opened from the list; when none is stacked, Back closes the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStack();
        else super.onBackPressed();
    }
}
