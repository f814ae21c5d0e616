/*
 * Asks the Play install referrer service for the referrer string and stores it in the default
 * shared preferences. The connection is asynchronous: getReferrer returns at once, and the
 * listener does the read when setup finishes and then closes the client. Nothing is retried; a
 * failed setup or read is only logged.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads, once per install, the referrer that Google Play recorded for the install and keeps it in
 * the app's preferences (key "install_referrer").
 */
public class ReferrerUtils {
    private static final String TAG = ReferrerUtils.class.getSimpleName();
    public static final String KEY_INSTALL_REFERRER = "install_referrer";

    public static void getReferrer(Context context) {
        // The listener holds the application context, so no activity is kept alive while the
        // connection is pending.
        final Context app = context.getApplicationContext();
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = client.getInstallReferrer();
                        // apply writes to disk in the background, while other readers in this
                        // process see the value at once.
                        PreferenceManager.getDefaultSharedPreferences(app).edit()
                                .putString(KEY_INSTALL_REFERRER, details.getInstallReferrer()).apply();
                    } catch (RemoteException e) {
                        Log.w(TAG, "install referrer not read", e);
                    }
                } else {
                    Log.d(TAG, "install referrer unavailable: " + responseCode);
                }
                // Runs after either outcome, so the binding is released once the single read is
                // done; the client is not used again.
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
