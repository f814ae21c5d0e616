package com.zenrilor.messaging.transaction;

import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.enums.CAPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS helpers: the send settings of the SMS library (from the app's settings), the phone's SMS
 * store (inbox insert, unread count, failed messages), and the markers the app puts into message
 * bodies ([Scheduled], [Expire], [Disappearing], [Data Messaging], [Flag:n], imports).
 */
public class SmsHelper {
    private static final String TAG = "SmsHelper";

    public static final Uri SMS_CONTENT_PROVIDER = Uri.parse("content://sms/");
    public static final Uri CONVERSATIONS_CONTENT_PROVIDER = Uri.parse("content://mms-sms/conversations?simple=true");

    public static final String MAX_MMS_ATTACHMENT_SIZE_KEY = "pref_mms_max_attachment_size";

    private static final Pattern FLAG_PATTERN = Pattern.compile("\\[Flag:(\\d)]");

    // ---- sending ----

    /** The SMS library's settings: MMS access point, group and split sending, signature, delivery reports. */
    public static Settings getSendSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Settings settings = new Settings();
        settings.setMmsc(prefs.getString("mmsc_url", ""));
        settings.setProxy(prefs.getString("mms_proxy", ""));
        settings.setPort(prefs.getString("mms_port", ""));
        settings.setGroup(CAPreferences.getBoolean(CAPreference.GROUP_MESSAGING));
        settings.setDeliveryReports(prefs.getBoolean("pref_key_delivery", false));
        settings.setSplit(CAPreferences.getBoolean(CAPreference.TEXT_VIA_MMS) ? false : prefs.getBoolean("pref_key_split", false));
        settings.setStripUnicode(prefs.getBoolean("pref_key_strip_unicode", false));
        if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_MESSAGES_SIGNATURE)) {
            settings.setSignature(prefs.getString("pref_key_signature", ""));
        }
        // Sent through the phone's default SMS SIM, when it has one.
        int subscriptionId = SmsManager.getDefaultSmsSubscriptionId();
        if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) settings.setSubscriptionId(subscriptionId);
        settings.setSendLongAsMms(prefs.getBoolean("pref_key_long_as_mms", true));
        try {
            settings.setSendLongAsMmsAfter(Integer.parseInt(prefs.getString("pref_key_long_as_mms_after", "3")));
        } catch (NumberFormatException e) {
            settings.setSendLongAsMmsAfter(3);
        }
        return settings;
    }

    /** The settings for sending in one conversation: the SIM chosen for it, if any, replaces the default. */
    public static Settings getSendSettings(Context context, ConversationPrefsHelper conversationPrefs) {
        Settings settings = getSendSettings(context);
        int subscriptionId = conversationPrefs == null ? -1 : conversationPrefs.getInt("pref_key_sub_id", -1);
        if (subscriptionId != -1 && subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            settings.setSubscriptionId(subscriptionId);
        }
        return settings;
    }

    /** Stores the largest MMS attachment the user allows, in bytes. */
    public static void setMaxAttachmentSizeSetting(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MAX_MMS_ATTACHMENT_SIZE_KEY, value).apply();
    }

    // ---- the phone's SMS store ----

    /** Writes a received SMS into the inbox; hands back its uri. */
    public static Uri addMessageToInbox(Context context, String address, String body, long time, long subscriptionId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, time);
        values.put(Telephony.Sms.DATE_SENT, time);
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.SUBSCRIPTION_ID, subscriptionId);
        return context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    public static int getUnreadMessageCount(Context context) {
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID},
                Telephony.Sms.READ + " = 0", null, null)) {
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            Log.w(TAG, "cannot count unread messages", e);
            return 0;
        }
    }

    /** The row of the message list cursor that holds message [messageId] of [type] ("sms" or "mms"); -1 if none. */
    public static int getPositionForMessageId(Cursor cursor, String type, long messageId, MessageColumns.ColumnsMap map) {
        if (cursor == null || map == null || !cursor.moveToFirst()) return -1;
        do {
            if (cursor.getLong(map.mColumnMsgId) == messageId && type.equals(cursor.getString(map.mColumnMsgType))) {
                return cursor.getPosition();
            }
        } while (cursor.moveToNext());
        return -1;
    }

    /** The rows of the cursor sorted by their "date" column, newest first or oldest first. */
    public static Cursor getCursorSortedImproved(Cursor cursor, boolean ascending) {
        if (cursor == null) return null;
        String[] columns = cursor.getColumnNames();
        int dateIndex = cursor.getColumnIndex("date");
        List<Object[]> rows = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        default: row[i] = cursor.getString(i);
                    }
                }
                rows.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (dateIndex >= 0) {
            Collections.sort(rows, (a, b) -> {
                long da = a[dateIndex] instanceof Number ? ((Number) a[dateIndex]).longValue() : 0;
                long db = b[dateIndex] instanceof Number ? ((Number) b[dateIndex]).longValue() : 0;
                return ascending ? Long.compare(da, db) : Long.compare(db, da);
            });
        }
        MatrixCursor sorted = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) sorted.addRow(row);
        return sorted;
    }

    /** Deletes the failed SMS of a thread. */
    public static void deleteFailedMessagesImp(Context context, long threadId) {
        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.TYPE + " = ?",
                new String[]{String.valueOf(threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED)});
    }

    /** Sends the failed SMS of a thread again; the failed copies are deleted. */
    public static void resendFailedMessagesImp(Context context, long threadId) {
        List<String[]> failed = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.TYPE + " = ?",
                new String[]{String.valueOf(threadId), String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED)},
                Telephony.Sms.DATE + " asc")) {
            if (c != null) {
                while (c.moveToNext()) failed.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        if (failed.isEmpty()) return;
        deleteFailedMessagesImp(context, threadId);
        Transaction transaction = new Transaction(context, getSendSettings(context));
        for (String[] sms : failed) {
            Message message = new Message(sms[1], sms[0]);
            transaction.sendNewMessage(message, threadId);
        }
    }

    // ---- markers in message bodies ----

    public static boolean isScheduledMessaging(String body) {
        return body != null && body.contains("[Scheduled]");
    }

    public static boolean isExpiring(String body) {
        return body != null && body.contains("[Expire]");
    }

    public static boolean isDisappearingMessage(String body) {
        return body != null && body.contains("[Disappearing]");
    }

    public static boolean isDataMessage(String body) {
        return body != null && body.contains("[Data Messaging]");
    }

    public static boolean isWhatsAppMessage(String body) {
        return body != null && body.contains("[WhatsApp Import]");
    }

    public static boolean isLINEMessage(String body) {
        return body != null && body.contains("[LINE Import]");
    }

    public static boolean isFlaggedMessage(String body) {
        return body != null && FLAG_PATTERN.matcher(body).find();
    }

    /** The flag (reaction) of a flagged body, as its number; 0 when there is none. */
    public static int getFlagMessage(String body) {
        if (body == null) return 0;
        Matcher m = FLAG_PATTERN.matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** A notice the app wrote into a thread itself (an exploded or a cancelled message). */
    public static boolean isSystemMessage(String body) {
        return body != null && (body.startsWith("\u231B ") || body.startsWith("\uD83D\uDEAB "));
    }
}
