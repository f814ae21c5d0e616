package com.zenrilor.messaging.transaction;

import com.zenrilor.messaging.ui.messagelist.MessageItem;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.poll.models.PollNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's notifications: new messages (one notification per thread with its unread messages,
 * with mark-read and reply actions), failed messages (resend / delete), Mei notices, polls and
 * reactions; and the notification channels (the app's one and each conversation's own).
 */
public class NotificationManager {
    private static final String TAG = "NotificationManager";

    public static final int NOTIFICATION_ID_FAILED = 4695;
    private static final int NOTIFICATION_ID_MEI = 4696;
    private static final int NOTIFICATION_ID_POLL = 4697;
    private static final int NOTIFICATION_ID_FLAG = 4698;
    /** create() with this thread id shows every thread that has unread messages. */
    public static final long ALL_THREADS = -2;

    private static final String CHANNEL_PREFIX = "mei_messages_channel_";
    private static final String CHANNEL_MEI = "mei_assistant_channel";

    private static final String MESSAGE_LIST_ACTIVITY = "com.zenrilor.messaging.ui.messagelist.MessageListActivity";
    private static final String POPUP_REPLY_ACTIVITY = "com.zenrilor.messaging.ui.popupreply.PopupReplyActivity";
    private static final String MARK_READ_RECEIVER = "com.zenrilor.messaging.receiver.MarkReadReceiver";
    private static final String MARK_SEEN_RECEIVER = "com.zenrilor.messaging.receiver.MarkSeenReceiver";
    private static final String RESEND_FAILED_RECEIVER = "com.zenrilor.messaging.receiver.ResendFailedReceiver";
    private static final String DELETE_FAILED_RECEIVER = "com.zenrilor.messaging.receiver.DeleteFailedReceiver";

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        createNotificationChannel(sContext, 0);
    }

    // ------------------------------------------------------------------ channels

    /** A channel id for a thread (0: the app's own); with newId a fresh one (a channel cannot change once made). */
    public static String buildNotificationChannelId(long threadId, boolean newId) {
        return CHANNEL_PREFIX + threadId + (newId ? "_" + System.currentTimeMillis() : "");
    }

    /** The channel a thread's notifications go to: its own when it has one, else the app's. */
    public static String getChannelIdForNotification(Context context, long threadId) {
        if (threadId > 0) {
            ConversationPrefsHelper prefs = new ConversationPrefsHelper(context, threadId);
            if (prefs.getConversationPrefs().contains("pref_key_notification_channel_id")) {
                return prefs.getNotificationChannelId(threadId);
            }
        }
        return CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID);
    }

    /** Makes the channel of a thread (0 or less: the app's) with the thread's sound, light and vibration. */
    public static void createNotificationChannel(Context context, long threadId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        String id = threadId > 0 ? new ConversationPrefsHelper(context, threadId).getNotificationChannelId(threadId)
                : CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID);
        NotificationChannel channel = new NotificationChannel(id, context.getString(R.string.notification_channel_messages),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_LED));
        channel.enableVibration(CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_VIBRATION));
        channel.setSound(Uri.parse(CAPreferences.getString(CAPreference.NOTIFICATIONS_SOUND)), null);
        systemManager(context).createNotificationChannel(channel);
    }

    /** Makes sure the channel exists (for a conversation that set its own). */
    public static void assureChannelSync(String channelId, ConversationPrefsHelper prefs) {
        Context context = sContext != null ? sContext : CAPreferences.getContext();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (systemManager(context).getNotificationChannel(channelId) == null) {
            createNotificationChannel(context, prefs != null ? prefs.getThreadId() : 0);
        }
    }

    public static void openNotificationChannelSettings(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "no channel settings screen", e);
        }
    }

    private static android.app.NotificationManager systemManager(Context context) {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ------------------------------------------------------------------ messages

    /**
     * Shows the unread messages of a thread (or, for ALL_THREADS, of every thread) in one
     * notification per thread, unless notifications are off for the app or the thread.
     */
    public static void create(Context context, long threadId, int priority) {
        if (!CAPreferences.getBoolean(CAPreference.NOTIFICATIONS)) return;
        Map<Long, List<String[]>> unread = unreadMessages(context, threadId == ALL_THREADS ? -1 : threadId);
        for (Map.Entry<Long, List<String[]>> e : unread.entrySet()) {
            long id = e.getKey();
            if (!new ConversationPrefsHelper(context, id).getNotificationsEnabled()) continue;
            notifyThread(context, id, e.getValue(), priority);
        }
    }

    /** Shows again the threads with unread messages; removes the notifications of read ones. */
    public static void update(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Map<Long, List<String[]>> unread = unreadMessages(context, -1);
        for (android.service.notification.StatusBarNotification shown : systemManager(context).getActiveNotifications()) {
            int id = shown.getId();
            if (id >= NOTIFICATION_ID_FAILED && id <= NOTIFICATION_ID_FLAG) continue;
            if (!unread.containsKey((long) id)) manager.cancel(id);
        }
        create(context, ALL_THREADS, NotificationCompat.PRIORITY_DEFAULT);
    }

    public static void dismiss(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /** Unread received SMS and MMS (address, body, date) per thread, oldest first. */
    private static Map<Long, List<String[]>> unreadMessages(Context context, long threadId) {
        Map<Long, List<String[]>> result = new LinkedHashMap<>();
        String where = Telephony.Sms.READ + " = 0" + (threadId > 0 ? " AND " + Telephony.Sms.THREAD_ID + " = ?" : "");
        String[] args = threadId > 0 ? new String[]{String.valueOf(threadId)} : null;
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                where, args, Telephony.Sms.DATE + " asc")) {
            if (c == null) return result;
            while (c.moveToNext()) {
                List<String[]> list = result.get(c.getLong(0));
                if (list == null) {
                    list = new ArrayList<>();
                    result.put(c.getLong(0), list);
                }
                list.add(new String[]{c.getString(1), c.getString(2), String.valueOf(c.getLong(3))});
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read unread messages", e);
        }
        // unread MMS of the inbox too: their sender (addr type 137), text part and date (in seconds)
        try (Cursor c = context.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE}, where, args, null)) {
            while (c != null && c.moveToNext()) {
                String from = "", text = "";
                try (Cursor a = context.getContentResolver().query(Uri.parse("content://mms/" + c.getLong(0) + "/addr"),
                        new String[]{"address"}, "type = ?", new String[]{"137"}, null)) {
                    if (a != null && a.moveToFirst()) from = a.getString(0);
                }
                try (Cursor p = context.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"text"},
                        "mid = ? AND ct = ?", new String[]{String.valueOf(c.getLong(0)), "text/plain"}, null)) {
                    if (p != null && p.moveToFirst() && p.getString(0) != null) text = p.getString(0);
                }
                List<String[]> list = result.computeIfAbsent(c.getLong(1), k -> new ArrayList<>());
                list.add(new String[]{from, text, String.valueOf(c.getLong(2) * 1000)});
                list.sort((x, y) -> Long.compare(Long.parseLong(x[2]), Long.parseLong(y[2])));
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read unread MMS", e);
        }
        return result;
    }

    private static void notifyThread(Context context, long threadId, List<String[]> messages, int priority) {
        String[] last = messages.get(messages.size() - 1);
        String sender = Contact.get(last[0], true, false).getName();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(context.getString(R.string.notification_me));
        for (String[] m : messages) {
            style.addMessage(m[1], Long.parseLong(m[2]), Contact.get(m[0], true, false).getName());
        }
        int id = (int) threadId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelIdForNotification(context, threadId))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(sender)
                .setContentText(last[1])
                .setStyle(style)
                .setNumber(messages.size())
                .setWhen(Long.parseLong(last[2]))
                .setPriority(priority)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(activityIntent(context, MESSAGE_LIST_ACTIVITY, threadId, id))
                .setDeleteIntent(broadcast(context, MARK_SEEN_RECEIVER, threadId, id))
                .addAction(0, context.getString(R.string.notification_mark_read), broadcast(context, MARK_READ_RECEIVER, threadId, id))
                .addAction(0, context.getString(R.string.notification_reply), activityIntent(context, POPUP_REPLY_ACTIVITY, threadId, id + 1));
        post(context, id, builder);
    }

    /** Tells of the threads with failed messages, with actions to send them again or delete them. */
    public static void notifyFailed(Context context) {
        List<Long> threads = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms.THREAD_ID},
                Telephony.Sms.TYPE + " = ?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED)}, null)) {
            if (c != null) {
                while (c.moveToNext()) if (!threads.contains(c.getLong(0))) threads.add(c.getLong(0));
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read failed messages", e);
        }
        if (threads.isEmpty()) {
            dismiss(context, NOTIFICATION_ID_FAILED);
            return;
        }
        long[] ids = new long[threads.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = threads.get(i);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(context.getString(R.string.notification_failed_title))
                .setContentText(context.getResources().getQuantityString(R.plurals.notification_failed_text, ids.length, ids.length))
                .setAutoCancel(true)
                .setContentIntent(activityIntent(context, MESSAGE_LIST_ACTIVITY, ids[0], NOTIFICATION_ID_FAILED))
                .addAction(0, context.getString(R.string.notification_resend), threadsBroadcast(context, RESEND_FAILED_RECEIVER, ids))
                .addAction(0, context.getString(R.string.notification_delete), threadsBroadcast(context, DELETE_FAILED_RECEIVER, ids));
        post(context, NOTIFICATION_ID_FAILED, builder);
    }

    // ------------------------------------------------------------------ Mei, polls, reactions

    public static void createMeiNotification(Context context, MeiNotification notification, int priority) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, meiChannel(context))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setPriority(priority)
                .setAutoCancel(true);
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID_MEI, launch, PendingIntent.FLAG_IMMUTABLE));
        post(context, NOTIFICATION_ID_MEI, builder);
    }

    public static void createPollNotification(Context context, long pollId, PollNotification poll, int isSms) {
        String text = context.getString(R.string.notification_poll_text, String.valueOf(poll.getCreditsPerResponse()));
        postPoll(context, pollId, context.getString(R.string.notification_poll_title), text);
    }

    /** The review result of the user's poll: [status] is the push type (204 open, 205 rejected, 206 closed, 208 open by SMS). */
    public static void createPollResultsNotification(Context context, long pollId, long status, int isSms) {
        postPoll(context, pollId, context.getString(R.string.notification_poll_results_title), context.getString(status == 205
                ? R.string.notification_poll_rejected : status == 206 ? R.string.notification_poll_closed
                : status == 208 ? R.string.notification_poll_open_sms : R.string.notification_poll_open));
    }

    public static void createPollToModerateNotification(Context context, long pollId, String url, int isSms) {
        postPoll(context, pollId, context.getString(R.string.notification_poll_moderate_title), url);
    }

    private static void postPoll(Context context, long pollId, String title, String text) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, meiChannel(context))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (launch != null) {
            launch.putExtra("poll_id", pollId);
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID_POLL, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        post(context, NOTIFICATION_ID_POLL, builder);
    }

    /** Tells that someone reacted (flagged) to one of the user's messages. */
    public static void createFlagNotification(Context context, Message message, int flag, String flagText, int isSms) {
        if (message == null) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelIdForNotification(context, message.getConversationId()))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(context.getString(R.string.notification_flag_title, flagText))
                .setContentText(message.getData())
                .setAutoCancel(true)
                .setContentIntent(activityIntent(context, MESSAGE_LIST_ACTIVITY, message.getConversationId(), NOTIFICATION_ID_FLAG));
        post(context, NOTIFICATION_ID_FLAG, builder);
    }

    /** As above, for a reaction to a phone SMS of thread [threadId]. */
    public static void createFlagNotification(Context context, MessageItem item, long threadId, int flag, String flagText, int isSms) {
        if (item == null) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelIdForNotification(context, threadId))
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setColor(ThemeManager.getThemeColor())
                .setContentTitle(context.getString(R.string.notification_flag_title, flagText))
                .setContentText(item.mBody)
                .setAutoCancel(true)
                .setContentIntent(activityIntent(context, MESSAGE_LIST_ACTIVITY, threadId, NOTIFICATION_ID_FLAG));
        post(context, NOTIFICATION_ID_FLAG, builder);
    }

    private static String meiChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && systemManager(context).getNotificationChannel(CHANNEL_MEI) == null) {
            systemManager(context).createNotificationChannel(new NotificationChannel(CHANNEL_MEI,
                    context.getString(R.string.notification_channel_mei), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_MEI;
    }

    // ------------------------------------------------------------------ helpers

    private static void post(Context context, int id, NotificationCompat.Builder builder) {
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to post notifications", e);
        }
    }

    private static PendingIntent activityIntent(Context context, String activity, long threadId, int requestCode) {
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), activity))
                .putExtra("thread_id", threadId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent broadcast(Context context, String receiver, long threadId, int requestCode) {
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), receiver))
                .putExtra("thread_id", threadId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent threadsBroadcast(Context context, String receiver, long[] threadIds) {
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), receiver))
                .putExtra("threads_id", threadIds);
        return PendingIntent.getBroadcast(context, receiver.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
