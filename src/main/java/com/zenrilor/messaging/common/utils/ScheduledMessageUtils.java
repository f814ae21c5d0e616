/*
 * Schedules one message's send alarm and, on cancellation, removes its alarm and stored rows and
 * rewrites the message text to a cancelled notice. The constructor fixes the context, timing and
 * message id, and both public methods read them. scheduleMessage registers a broadcast to
 * ScheduledMessageReceiver keyed by the message id; cancelScheduledMessages rebuilds the same
 * PendingIntent through getPendingIntent so the cancel matches it. The cancelled text is written
 * through DataSource when the database is marked synced, and otherwise straight into the system
 * SMS or MMS provider.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPersister;
import com.klinker.android.send_message.BroadcastUtils;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.receiver.ExpiredMessageReceiver;
import com.zenrilor.messaging.common.receiver.ScheduledMessageReceiver;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.DateFormatter;

import org.greenrobot.eventbus.EventBus;

public class ScheduledMessageUtils {
    private static final String TAG = "ScheduledMessageUtils";

    private Context mContext;
    /**
     * Either a relative delay in milliseconds or an absolute epoch time in milliseconds;
     * scheduleMessage tells them apart by size.
     */
    private long delayTiming;
    private long messageId;

    public ScheduledMessageUtils(Context context, long delayTiming, long messageId) {
        this.mContext = context;
        this.delayTiming = delayTiming;
        this.messageId = messageId;
    }

    public void scheduleMessage() {
        Intent intent = new Intent(mContext, ScheduledMessageReceiver.class);
        intent.putExtra(ScheduledMessageReceiver.NOTIFICATION_ID, messageId);
        // The long id keeps only its low 32 bits as the request code; getPendingIntent applies the
        // same cast, which lets the cancel find this alarm.
        int requestCode = (int) messageId;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Up to one hour the value is a relative delay, beyond that an absolute wall-clock time
            if (delayTiming <= 60 * 60 * 1000) {
                // Example: 300000 fires five minutes later on the boot-relative clock, which keeps
                // counting through sleep and ignores wall-clock changes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayTiming, pendingIntent);
            } else {
                // An epoch time in milliseconds is far above 3600000, so it lands here as an RTC
                // wake-up at that exact time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, delayTiming, pendingIntent);
            }
        }
    }

    public void cancelScheduledMessages() {
        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        contactsDatabase.removeSentDrunkMessages(DateFormatter.generateFutureTimestamp(delayTiming));
        // the cancelled message's own row goes too, or the next scheduled alarm would send it when due
        contactsDatabase.removeDrunkMessage(messageId);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(mContext, messageId, messageId);
        if (alarmManager != null) {
            // Cancelling through AlarmManager drops the pending alarm, and cancelling the
            // PendingIntent itself stops any remaining holder from firing it.
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
        // Chooses where the cancelled notice is written: the app's own store when synced, the
        // platform provider otherwise.
        boolean isDatabaseSynced = CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED);
        if (isDatabaseSynced) {
            updateMessage(mContext, messageId);
        } else {
            updateMessageInternal(messageId);
        }
    }

    private void updateMessage(Context context, long messageId) {
        // Replaces the body with the cancel notice, sets the type to 1, then reloads the row so
        // the conversation summary and events carry the new values.
        DataSource.INSTANCE.updateMessageData(context, messageId, "🚫 " + context.getString(R.string.scheduled_canceled));
        DataSource.INSTANCE.updateMessageType(context, messageId, 1);
        Message message = DataSource.INSTANCE.getMessage(context, messageId);
        if (message != null) {
            DataSource.INSTANCE.updateConversation(context, message.getConversationId(), message.getRead(), message.getTimestamp(), message.getData(), message.getMimeType(), message.getType());
            // Sticky events stay posted, so list screens that register after this call still
            // receive the update.
            EventBus.getDefault().postSticky(new UpdateMessageListEvent(message));
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(message.getConversationId(), message.getData(), true));
        }
    }

    private void updateMessageInternal(long messageId) {
        ContentValues values = new ContentValues();
        com.zenrilor.messaging.data.Message expiredMessage = new com.zenrilor.messaging.data.Message(mContext, messageId);
        // Loads the message to pick its provider: SMS rows get a plain body update, MMS rows get
        // their parts rewritten.
        if (!expiredMessage.isMms()) {
            values.put("body", "🚫 " + mContext.getString(R.string.scheduled_canceled));
            Uri uri = Uri.parse("content://sms/" + messageId);
            mContext.getContentResolver().update(uri, values, null, null);
        } else {
            Uri uri = Uri.parse("content://mms/" + messageId);
            try {
                PduBody pb = new PduBody();
                MMSPart data = new MMSPart();
                data.Name = "text";
                data.MimeType = "text/plain";
                data.Data = ("🚫 " + mContext.getString(R.string.scheduled_canceled)).getBytes();
                // Builds a body holding one text/plain part; updateParts then writes that body to
                // the message's parts at this URI.
                ExpiredMessageReceiver.updateTextPart(pb, data);
                PduPersister p = PduPersister.getPduPersister(mContext);
                p.updateParts(uri, pb, null);
            } catch (MmsException m) {
                // A failed MMS write is only logged; the refresh broadcast below is still sent.
                Log.e(TAG, "Failed to load the message: " + uri, m);
            }
        }
        BroadcastUtils.sendExplicitBroadcast(mContext, new Intent(), "com.klinker.android.send_message.REFRESH");
    }

    /**
     * Must build an Intent of the same component and the same request code as scheduleMessage,
     * since PendingIntent matching ignores extras; FLAG_UPDATE_CURRENT returns the existing one.
     */
    PendingIntent getPendingIntent(Context mContext, long messageId, long receiverId) {
        Intent intent = new Intent(mContext, ScheduledMessageReceiver.class);
        intent.putExtra(ScheduledMessageReceiver.NOTIFICATION_ID, messageId);

        return PendingIntent.getBroadcast(mContext, (int) receiverId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
