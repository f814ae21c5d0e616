/*
 * Deletes the Firebase installation, clears the cached FCM token in shared preferences, then asks
 * for a new token. Tasks.await blocks, which onHandleIntent's worker thread allows; any exception
 * is printed and the service returns.
 */
package com.zenrilor.messaging.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

public class DeleteTokenService extends IntentService {
    public static final String TAG = "DeleteTokenService";
    /**
     * Preference file holding the cached token under the key fcm_token; the mode 0 passed below is
     * MODE_PRIVATE.
     */
    private String PREFS_NAME = "crushh-data-messaging-pref";

    public DeleteTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            String beforeDeleteToken = getTokenFromPrefs();
            // Logs only whether a token was cached, not its value.
            Log.d(TAG, "Token before deletion: "+(beforeDeleteToken != null ? "present" : "none"));
            // Delete stale FCM Token
            Tasks.await(FirebaseInstallations.getInstance().delete());
            // Stores an empty string, not null, so later reads return "" rather than the null
            // default.
            saveTokenToPrefs("");
            String afterDeleteToken = getTokenFromPrefs();
            Log.d(TAG, "Token deleted. Proof: "+afterDeleteToken);
            Log.d(TAG, "Getting new token");
            // The returned task is not awaited, and its token is not saved here.
            FirebaseMessaging.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveTokenToPrefs(String _token) {
        // Access Shared Preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();

        // Save to SharedPreferences
        editor.putString("fcm_token", _token);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the read that follows sees the new value.
        editor.apply();
    }

    private String getTokenFromPrefs() {
        // Access Shared Preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString("fcm_token", null);
    }
}
