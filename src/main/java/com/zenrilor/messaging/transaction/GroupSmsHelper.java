package com.zenrilor.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/** Writes the group screens' announcements into a group's thread. */
public class GroupSmsHelper {

    /** Puts [body] into the outbox of thread [threadId], as a message from this phone; hands back its uri. */
    public static Uri addMessageToOutbox(Context context, String body, long threadId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.THREAD_ID, threadId);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        return context.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, values);
    }
}
