/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (not served here): reports go to
 * the device log (tag "Crashlytics") while collection is enabled.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean enabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (enabled && throwable != null) Log.w(TAG, "non-fatal", throwable);
    }

    public void log(String message) {
        if (enabled) Log.i(TAG, String.valueOf(message));
    }

    /**
     * This takes effect at once and lasts only until exit, whereas Crashlytics persists the
     * setting and applies it on the next run.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
