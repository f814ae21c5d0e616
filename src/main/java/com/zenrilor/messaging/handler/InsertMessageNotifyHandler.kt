/*
 * When the app's own store is synced, the message is written there first, so a repeat from the
 * last minute stops the whole flow before the phone's inbox is touched. The inbox write then gives
 * the URI that drives the rest: the expiry or disappearing schedule, and notify. notify picks one
 * of three outcomes (auto-block, notification, or a silent mark-seen), and every path ends with a
 * sticky list-update event. insertSms is static, so Java callers can reach it without an instance.
 */
package com.zenrilor.messaging.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.service.UnreadBadgeService
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.Utils
import org.greenrobot.eventbus.EventBus
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent

/**
 * Stores one received SMS (SmsReceivedHandler builds the intent): in the phone's inbox and, once the
 * message history is synced, in the app's own store; schedules its expiry or disappearance; and
 * notifies, unless the sender is blocked or the thread's notifications are off.
 */
class InsertMessageNotifyHandler(private val context: Context) {

    fun insertAndNotify(intent: Intent) {
        // Without an address nothing is stored or announced. A missing body becomes empty text, a
        // missing date becomes the current time, and a missing subscription becomes -1.
        val address = intent.getStringExtra(Constants.ADDRESS) ?: return
        val body = intent.getStringExtra("body") ?: ""
        val date = intent.getLongExtra("date", System.currentTimeMillis())
        val subscription = intent.getIntExtra("subscription", -1)
        // The thread is resolved before either store is written, so insertSms's duplicate check
        // and its new row use the same thread as the inbox copy.
        val threadId = Utils.getOrCreateThreadId(context, address)

        // Stays 0 when the store is not synced. notify refuses only -1, so a 0 still lets the
        // notification through.
        var inserted = 0L
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            // A -1 from a failed insert does not stop here: the message still goes to the inbox,
            // and notify then marks it seen instead of announcing it.
            inserted = insertSms(context, address, body, subscription, threadId)
            // Example: the same text received 30 seconds ago in this thread gives DUPLICATE, and
            // the method returns before the inbox write, so the repeat is neither stored twice nor
            // announced.
            if (inserted == DUPLICATE) return
        }

        val messageUri: Uri? = SmsHelper.addMessageToInbox(context, address, body, date, subscription.toLong())
        // With no URI there is nothing to schedule or announce, so the method ends here; a row
        // already written by insertSms stays.
        if (messageUri == null) {
            Log.w(TAG, "the message from $address could not be stored")
            return
        }

        // The default -1 fails both delay >= 0 tests, so a message with no delay is never
        // scheduled; a delay of 0 still counts.
        val delay = intent.getLongExtra("delayedTime", -1L)
        // When both flags are set, only the explode branch runs.
        if (intent.getBooleanExtra("isExplode", false) && delay >= 0) {
            ExpiredMessageUtils(context, delay, intent.getLongExtra("explodedId", -1L)).scheduleExplodeMessage(messageUri)
        } else if (intent.getBooleanExtra("isDisappearing", false) && delay >= 0) {
            // The disappearing record must already exist under this id, and only its message URI
            // is filled in; when no record is found, nothing happens.
            val dmUtil = DisappearingMessageUtils(context, delay, intent.getLongExtra("disappearingId", -1L))
            val db = ContactsDatabase(context)
            db.getDisappearingMessageByDmId(dmUtil.dmID)?.let {
                it.messageUri = messageUri
                db.addOrUpdateDisappearingMessage(it)
            }
        }

        // Gets the insertSms result (0 when unsynced), which decides between notifying and marking
        // seen.
        notify(messageUri, address, inserted)
        // Sticky, so a screen that registers after this point still receives the last refresh
        // request.
        EventBus.getDefault().postSticky(RefreshNeededEvent())
    }

    /** Notifies a received message of the phone's store (an SMS, or an MMS from MmsReceivedReceiver); the lists load again. */
    fun notify(messageUri: Uri, address: String, inserted: Long) {
        // The thread id read through this Message drives the per-thread preferences, the block
        // check and the popup extras below.
        val message = Message(context, messageUri)
        val conversationPrefs = ConversationPrefsHelper(context, message.threadId)
        // Auto-blocking is checked before any preference: a non-null source blocks the thread and
        // marks the message seen, so nothing is announced even with notifications on.
        val autoBlockSource = BlockingFunnel.shouldAutoBlockIncoming(context, address)
        if (autoBlockSource != null) {
            BlockingFunnel.block(context, message.threadId, address, autoBlockSource)
            message.markSeen()
        } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_notifications", true) &&
            conversationPrefs.notificationsEnabled &&
            !BlockedConversationHelper.getBlockedConversationIds(PreferenceManager.getDefaultSharedPreferences(context)).contains(message.threadId) &&
            inserted != -1L
        ) {
            // Reached only when the app-wide notifications preference (default true) is on, the
            // thread's own notifications are on, the thread is not in the blocked set, and the
            // store insert did not fail with -1.
            val popup = Intent(context, PopupNotificationHandler::class.java)
            popup.putExtra("popup", true)
            popup.putExtra("uri", messageUri.toString())
            popup.putExtra("thread_id", message.threadId)
            // The intent is handed straight to createPopup rather than started through the system,
            // so the extras above serve as its arguments.
            PopupNotificationHandler(context).createPopup(popup)
            // The badge count is refreshed whether or not the system notification below can be
            // shown.
            UnreadBadgeService.update(context)
            // Without READ_SMS only the popup and the badge appear; the system notification is
            // skipped.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                NotificationManager.create(context, message.threadId, PRIORITY_HIGH)
            }
        } else {
            // Messages from muted or blocked threads, and those whose store insert failed, are
            // marked seen so they are not announced later.
            message.markSeen()
        }
        // Posted on every path, the auto-block one included, so the conversation list always
        // reloads.
        EventBus.getDefault().postSticky(UpdateConversationListEvent(-1L, null))
    }

    companion object {
        private val TAG = InsertMessageNotifyHandler::class.java.simpleName
        /** insertSms: the same message is stored already (it came both as data and as SMS). */
        const val DUPLICATE = -2L
        /**
         * Passed as is to NotificationManager.create.
         */
        private const val PRIORITY_HIGH = 1
        /**
         * One minute. A latest message exactly 60,000 ms old no longer counts as a duplicate,
         * because the test is strictly less than.
         */
        private const val DUPLICATE_WINDOW_MILLIS = 60_000L

        /**
         * Stores a received SMS in the app's own store, in its thread. Returns the row id, -1 if it
         * could not be stored, or [DUPLICATE] if the thread holds the same text received within the
         * last minute.
         */
        @JvmStatic
        fun insertSms(context: Context, address: String, body: String, subscription: Int, threadId: Long): Long {
            // The same instant serves as the reference for the duplicate window and as the stored
            // timestamp, so the row records when it was stored, not the intent's date.
            val now = System.currentTimeMillis()
            // Only the newest message of the thread is compared, so an equal text further back is
            // stored again.
            val latest = DataSource.getLatestMessage(context, threadId)
            // Sent messages never match. Example: the body "hi [Data Messaging]" matches a latest
            // received "hi" stored 59,999 ms ago, because the suffix is removed; the body "hi"
            // against a stored "hi [Data Messaging]" does not match.
            if (latest != null && latest.type == com.zenrilor.messaging.database.model.Message.TYPE_RECEIVED &&
                (latest.data == body || latest.data == body.removeSuffix(" [Data Messaging]")) &&
                now - latest.timestamp < DUPLICATE_WINDOW_MILLIS) return DUPLICATE
            // New rows start unread and unseen as plain-text messages of type sms, and carry the
            // sender and subscription.
            val row = com.zenrilor.messaging.database.model.Message().apply {
                conversationId = threadId
                data = body
                mimeType = MimeType.TEXT_PLAIN
                timestamp = now
                type = com.zenrilor.messaging.database.model.Message.TYPE_RECEIVED
                read = false
                seen = false
                messageType = "sms"
                fromNumber = address
                simSubscriptionId = subscription
            }
            // The row id, or -1, comes back from DataSource unchanged.
            return DataSource.insertMessageUpdateOrCreateConvo(context, row, threadId, address)
        }
    }
}
