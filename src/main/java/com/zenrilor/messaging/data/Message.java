package com.zenrilor.messaging.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

/**
 * One message of the phone's SMS/MMS store (the Telephony provider), by its uri or SMS id: its
 * thread, and marking it read or seen, or deleting it.
 */
public class Message {
    private static final String TAG = "Message";

    /** The SMS and MMS of one thread together: append the thread id. */
    public static final Uri MMS_SMS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations/");

    private final Context mContext;
    private final Uri mUri;
    private long mThreadId = -1;

    /** The SMS with this id. */
    public Message(Context context, long id) {
        this(context, ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id));
    }

    public Message(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /** The message's thread, -1 when the message is not in the store. */
    public long getThreadId() {
        if (mThreadId == -1) {
            try (Cursor cursor = mContext.getContentResolver().query(mUri, new String[]{Telephony.Sms.THREAD_ID},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) mThreadId = cursor.getLong(0);
            } catch (RuntimeException e) {
                Log.w(TAG, "thread of " + mUri + " could not be read", e);
            }
        }
        return mThreadId;
    }

    public void markRead() {
        ContentValues values = new ContentValues(2);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        update(values);
    }

    public void markSeen() {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Sms.SEEN, 1);
        update(values);
    }

    public void delete() {
        try {
            mContext.getContentResolver().delete(mUri, null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, mUri + " could not be deleted", e);
        }
    }

    private void update(ContentValues values) {
        try {
            mContext.getContentResolver().update(mUri, values, null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, mUri + " could not be updated", e);
        }
    }
}
