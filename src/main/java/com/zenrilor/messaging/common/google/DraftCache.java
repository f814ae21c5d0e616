package com.zenrilor.messaging.common.google;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which threads hold an unsent draft (the phone's SMS drafts); InitializerHelper builds it
 * once the SMS permissions are granted.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";
    private static DraftCache sInstance;

    private final Context mContext;
    private final Set<Long> mDraftSet = new HashSet<>();

    private DraftCache(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context);
        sInstance.refresh();
    }

    private synchronized void refresh() {
        mDraftSet.clear();
        try (Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) mDraftSet.add(cursor.getLong(0));
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the drafts", e);
        }
    }
}
