/*
 * Probes once whether the given canonical address URI accepts a query for a sub_id column, and
 * caches the answer in a process-wide singleton. The first getInstance call runs the probe. Later
 * calls return the same instance and ignore their arguments, so the context and URI passed first
 * decide the answer for the rest of the process.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.google.android.mms.util_alt.SqliteWrapper;

public class CustomUriIdSubscriptionChecker {
    private static final String TAG = CustomUriIdSubscriptionChecker.class.getSimpleName();

    private static CustomUriIdSubscriptionChecker sInstance;
    /**
     * Set to true only when the probe query returns a cursor, and left false if the query returns
     * null or throws.
     */
    private boolean mCanUseSubscriptionId = false;

    private void check(Context context, Uri canonicalAddressUri) {
        Cursor c = null;
        try {
            c = SqliteWrapper.query(context, context.getContentResolver(), canonicalAddressUri,
                    new String[]{"sub_id"}, null, null, null);
            if (null != c) {
                mCanUseSubscriptionId = true;
            }
        } catch (SQLiteException | NullPointerException e) {
            Log.e(TAG, "CustomUriIdSubscriptionChecker.check() fail");
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create the instance and run the probe only once.
     */
    public static synchronized CustomUriIdSubscriptionChecker getInstance(Context context, Uri canonicalAddressUri) {
        if (null == sInstance) {
            sInstance = new CustomUriIdSubscriptionChecker();
            sInstance.check(context, canonicalAddressUri);
        }
        return sInstance;
    }

    public boolean canUseSubscriptionId() {
        return mCanUseSubscriptionId;
    }
}
