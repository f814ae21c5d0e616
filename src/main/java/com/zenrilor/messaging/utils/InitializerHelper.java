/*
 * Wraps a context to start the app's data components once the needed runtime permissions are
 * granted, and cancels permission-related notifications by id. initializerAll checks READ_SMS,
 * READ_CONTACTS and READ_PHONE_STATE in that order. It returns at the first missing permission
 * without initializing anything. Only when all three are granted does it initialize Contact,
 * DraftCache, Conversation and NotificationManager, in that order, each receiving this wrapper.
 */
package com.zenrilor.messaging.utils;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenrilor.messaging.common.google.DraftCache;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.transaction.NotificationManager;

public class InitializerHelper extends ContextWrapper {
    private static final String TAG = InitializerHelper.class.getSimpleName();

    /**
     * Replaced by the argument of initializerAll. The wrapper's base context stays the one given
     * to the constructor, and that is what the initialized components see through this.
     */
    private Context mContext;

    public InitializerHelper(Context context) {
        super(context);
        mContext = context;
    }

    public void initializerAll(Context context) {
        mContext = context;
        Log.d(TAG, "Initialized");

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_SMS permission not granted, asking for it...");
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_CONTACTS permission not granted, asking for it...");
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "READ_PHONE_STATE permission not granted, asking for it...");
            return;
        }

        // Each component gets this wrapper rather than the context argument, so they resolve
        // resources and services through the constructor's context.
        Contact.init(this);
        DraftCache.init(this);
        Conversation.init(this);
        NotificationManager.init(this);
    }

    public static void cancelNotificationReadPhoneState(final Context context) {
        // Read-phone-state uses notification id 2.
        final int code = 2;
        dismiss(context, code);
    }

    public static void cancelNotificationReadSms(final Context context) {
        // The read-SMS and read-contacts helpers both use id 0, so each cancels the same
        // notification.
        final int code = 0;
        dismiss(context, code);
    }

    public static void cancelNotificationReadContacts(final Context context) {
        final int code = 0;
        dismiss(context, code);
    }

    /**
     * Cancels this app's notification with the given id and no tag, through the system
     * notification service.
     */
    public static void dismiss(Context context, int code) {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(code);
    }
}
