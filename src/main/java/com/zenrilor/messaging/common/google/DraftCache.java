/*
 * Builds, once per init, the set of thread ids that have an SMS draft. init replaces any earlier
 * instance with a new one whose constructor queries the drafts box straight away, so the read
 * happens on the calling thread.
 */
package com.zenrilor.messaging.common.google;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which threads hold a draft: the thread ids of the SMS drafts box, read once at start.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";

    private static DraftCache sInstance;

    private final Context mContext;
    private final Set<Long> mDraftThreads = new HashSet<>();

    private DraftCache(Context context) {
        mContext = context;
        refresh();
    }

    public static synchronized void init(Context context) {
        sInstance = new DraftCache(context);
    }

    private synchronized void refresh() {
        // The set is emptied first, so a failed query leaves no drafts rather than old ones.
        mDraftThreads.clear();
        try (Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID}, null, null, null)) {
            // A null cursor from the provider leaves the set empty, and a thread with several
            // drafts is stored once.
            while (cursor != null && cursor.moveToNext()) {
                mDraftThreads.add(cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "drafts could not be read", e);
        }
    }
}
