package com.zenrilor.messaging.data;

import android.net.Uri;

/**
 * A message of the phone's SMS/MMS store.
 */
public class Message {
    /** The SMS and MMS of one thread together: append the thread id. */
    public static final Uri MMS_SMS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations/");
}
