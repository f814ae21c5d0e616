package com.zenrilor.messaging.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

/**
 * A thread of the phone's own SMS/MMS store (the Telephony provider) by its thread id: its
 * recipients, and marking its messages read or unread there.
 */
public class ConversationLegacy {
    private static final String TAG = "ConversationLegacy";

    private final Context mContext;
    private final long mThreadId;
    private ContactList mRecipients;

    public ConversationLegacy(Context context, long threadId) {
        mContext = context;
        mThreadId = threadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /** The thread's recipients, read from the phone's threads the first time they are asked for. */
    public synchronized ContactList getRecipients() {
        if (mRecipients == null) {
            mRecipients = Conversation.get(mContext, mThreadId, true).getRecipients();
            if (mRecipients == null) mRecipients = new ContactList();
        }
        return mRecipients;
    }

    /** Marks every unread SMS and MMS of the thread read and seen. */
    public void markRead() {
        ContentValues values = new ContentValues(2);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        String[] args = {String.valueOf(mThreadId)};
        try {
            mContext.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.READ + " = 0", args);
            mContext.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
                    Telephony.Mms.THREAD_ID + " = ? AND " + Telephony.Mms.READ + " = 0", args);
        } catch (RuntimeException e) {
            Log.w(TAG, "thread " + mThreadId + " could not be marked read", e);
        }
    }

    /** Marks the thread's latest received SMS unread again. */
    public void markUnread() {
        try (Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms._ID}, Telephony.Sms.THREAD_ID + " = ?",
                new String[]{String.valueOf(mThreadId)}, Telephony.Sms.DATE + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) return;
            ContentValues values = new ContentValues(1);
            values.put(Telephony.Sms.READ, 0);
            mContext.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                    Telephony.Sms._ID + " = ?", new String[]{String.valueOf(cursor.getLong(0))});
        } catch (RuntimeException e) {
            Log.w(TAG, "thread " + mThreadId + " could not be marked unread", e);
        }
    }
}
