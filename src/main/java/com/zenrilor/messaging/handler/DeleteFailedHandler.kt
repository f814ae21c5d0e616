/*
 * Clears failed outgoing SMS for one or more conversations, then refreshes what the conversation
 * list and notifications show. deleteFailed reads a long array of thread ids and removes failed
 * messages through SmsHelper. When the local database is marked synced, it repeats the removal in
 * DataSource and rebuilds each conversation's preview from its newest remaining message. The
 * notification step runs once, after every thread is handled.
 */
package com.zenrilor.messaging.handler

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import org.greenrobot.eventbus.EventBus

class DeleteFailedHandler(private val context: Context) {

    companion object {
        private val TAG = DeleteFailedHandler::class.java.simpleName
    }

    /**
     * A null intent, missing extras or a missing "threads_id" array makes the whole call a no-op,
     * including the notification step.
     */
    fun deleteFailed(intent: Intent?) {
        intent?.extras?.let {
            val threadIds = it.getLongArray("threads_id")

            threadIds?.let {
                for (threadId in threadIds) {
                    SmsHelper.deleteFailedMessagesImp(context, threadId)

                    if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                        DataSource.deleteFailedMessage(context, threadId)

                        // One message is requested and the first is used as the new preview. If
                        // the thread is now empty, the conversation record is left as it was and
                        // no event is posted.
                        val messages = DataSource.getMessages(context, threadId, 1)

                        if (messages.isNotEmpty()) {
                            val message = messages[0]

                            DataSource.updateConversation(context,
                                    threadId,
                                    true,
                                    message.timestamp,
                                    message.data,
                                    message.mimeType,
                                    message.type)

                            // Sticky posting keeps the event for subscribers that register later.
                            // Inbox and sent types get the "you" string plus ": " before the body,
                            // so "ok" becomes "You: ok". Other types show the body alone.
                            EventBus.getDefault().postSticky(
                                    UpdateConversationListEvent(threadId, if (message.type == Telephony.Sms.MESSAGE_TYPE_INBOX
                                            || message.type == Telephony.Sms.MESSAGE_TYPE_SENT) context.getString(R.string.you) + ": " + message.data else message.data))
                        }
                    }
                }

                // Without READ_SMS the method returns here, so the failed-message notification is
                // neither updated nor dismissed, although the deletions above have already run.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_SMS permission not granted, asking for it...")
                    return
                }

                Log.d(TAG, "READ_SMS permission granted, do your stuff...")
                NotificationManager.update(context)
                NotificationManager.dismiss(context, NotificationManager.NOTIFICATION_ID_FAILED)
            }
        }
    }
}
