package com.zenrilor.messaging.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

/**
 * A CursorLoader whose query may fail without crashing the screen (a provider that is missing, a
 * selection over blocked ids that became stale): the failure is logged and the list gets no rows.
 */
public class SafeCursorLoader extends CursorLoader {
    private static final String TAG = "SafeCursorLoader";

    public SafeCursorLoader(Context context, Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            return super.loadInBackground();
        } catch (RuntimeException e) {
            Log.w(TAG, "query failed: " + getUri(), e);
            return null;
        }
    }
}
