/*
 * Hosts the delete-account screen and finishes the deletion on the device side. onCreate sets the
 * result to canceled, so leaving early reports no deletion to the caller. onDeleteSuccess and
 * onDeleteFailed act on the DeleteAccountFragment found through its static getInstance. Success
 * hides that fragment's progress dialog and disables its button. It then resets preferences, wipes
 * the local SQLite data, and either starts the fragment's server-side MEI deletion or shows a
 * toast and leaves.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.personality.MySQLiteHelper;

public class DeleteAccountActivity extends CACompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delete_account);
        ButterKnife.bind(this);

        // The result stays canceled until onDeleteSuccess replaces it with RESULT_OK.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);

        setTitle(R.string.title_activity_delete_account);
        showBackButton(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations after super.finish removes the exit transition.
        overridePendingTransition(0, 0);
    }


    /**
     * The server's error text is appended directly after the localized failure prefix, with no
     * separator added here.
     */
    public void onDeleteFailed(String errorString) {
        DeleteAccountFragment.getInstance().hideDialog();
        Toast.makeText(DeleteAccountActivity.this, getString(R.string.account_deletaion_failed) + errorString, Toast.LENGTH_SHORT).show();
    }


    public void onDeleteSuccess() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);

        DeleteAccountFragment.getInstance().hideDialog();
        DeleteAccountFragment.getInstance().disableButton();
        // These preference resets run before the local database is wiped, and they run in both
        // outcomes of the MEI check below.
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES,false);
        CAPreferences.setBoolean(CAPreference.AI_MASTER_REMEMBERED,false);
        CrushhUtils.clearPreference(DeleteAccountActivity.this, "SP_LOGGED_IN_USER");
        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, false);
        CrushhUtils.clearPreference(DeleteAccountActivity.this, "SP_NEXT_VERSION_INDEX");
        CrushhUtils.clearPreference(DeleteAccountActivity.this, "SP_LAST_FILE_UPLOADED_TIMESTAMP");
        MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(DeleteAccountActivity.this);
        mySQLiteHelper.deleteAllData();
        // When the MEI login flag is set, the screen stays open and the fragment's request handles
        // the final toast and back navigation. Otherwise deletion is complete here.
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
            DeleteAccountFragment.getInstance().deleteDataMessageAccount();
        } else {
            Toast.makeText(DeleteAccountActivity.this, getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home (up) button behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
