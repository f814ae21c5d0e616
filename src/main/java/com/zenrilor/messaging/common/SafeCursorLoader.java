/*
 * Loads a cursor on a background thread like the platform CursorLoader, but turns a missing uri or
 * any runtime failure of the query into a null result. A finished load with no cursor therefore
 * has to be treated by callers as the empty or unreadable case.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;

/**
 * A CursorLoader whose query may fail (a permission taken away, a provider missing, a loader made
 * without a query): the loader then hands back no cursor instead of crashing the loader thread.
 */
public class SafeCursorLoader extends CursorLoader {
    private static final String TAG = "SafeCursorLoader";

    public SafeCursorLoader(@NonNull Context context) {
        super(context);
    }

    public SafeCursorLoader(@NonNull Context context, @NonNull Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        // A loader made with the context-only constructor has no uri until one is set, so loading
        // it yields null without querying anything.
        if (getUri() == null) return null;
        try {
            return super.loadInBackground();
        } catch (RuntimeException e) {
            Log.w(TAG, "query of " + getUri() + " failed", e);
            return null;
        }
    }
}
