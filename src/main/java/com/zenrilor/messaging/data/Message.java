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
    private Uri mUri;
    private final long mId;
    /** Whether the store's SMS table has no row of this id while its MMS table has one; checked once. */
    private Boolean mIsMms;
    private long mThreadId = -1;

    /** The message with this id of the phone's store: the SMS, or the MMS when no SMS has that id. */
    public Message(Context context, long id) {
        this(context, ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id));
    }

    public Message(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        long id = -1;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException ignored) {
            // a uri without an id
        }
        mId = id;
        if ("mms".equals(uri.getAuthority())) mIsMms = true;
    }

    /** The message's id in its table of the store. */
    public long getId() {
        return mId;
    }

    /** True for an MMS: a uri of the MMS table, or an id that the SMS table lacks and the MMS table has. */
    public boolean isMms() {
        if (mIsMms == null) {
            mIsMms = mId >= 0 && !exists(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mId))
                    && exists(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mId));
            // the thread, read and seen marks and deletion then go to the MMS row
            if (mIsMms) mUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mId);
        }
        return mIsMms;
    }

    private boolean exists(Uri uri) {
        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The message's thread, -1 when the message is not in the store. */
    public long getThreadId() {
        if (mThreadId == -1) {
            isMms();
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
        isMms();
        ContentValues values = new ContentValues(2);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        update(values);
    }

    public void markSeen() {
        isMms();
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Sms.SEEN, 1);
        update(values);
    }

    public void delete() {
        isMms();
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
