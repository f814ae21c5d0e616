package com.zenrilor.messaging.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import com.zenrilor.messaging.common.SmsMmsUtils;

/**
 * A thread of the phone's SMS/MMS store by its id: its recipients, and its read state, which is
 * kept on the phone's messages (the app's own store is updated by DataSource).
 */
public class ConversationLegacy {
    private static final String TAG = "ConversationLegacy";

    private final Context mContext;
    private final long mThreadId;

    public ConversationLegacy(Context context, long threadId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mThreadId = threadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public ContactList getRecipients() {
        return Conversation.get(mContext, mThreadId, false).getRecipients();
    }

    public void markRead() {
        SmsMmsUtils.markThreadRead(mContext, mThreadId);
    }

    /** The thread's newest received message becomes unread again. */
    public void markUnread() {
        try (Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms._ID}, Telephony.Sms.THREAD_ID + " = ?",
                new String[]{String.valueOf(mThreadId)}, Telephony.Sms.DATE + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(1);
                values.put(Telephony.Sms.READ, 0);
                mContext.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, Telephony.Sms._ID + " = ?",
                        new String[]{String.valueOf(cursor.getLong(0))});
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot mark thread " + mThreadId + " unread", e);
        }
    }
}
