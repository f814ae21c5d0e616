/*
 * Sends scheduled messages once they are due and tidies up their placeholder copies. onReceive
 * reads the due entries from ContactsDatabase on a worker thread and handles each one in three
 * steps: updateScheduledMessage rewrites the app's stored copy when IS_DATABASE_SYNCED is true,
 * removeScheduledMessage deletes the system SMS row tagged "[Scheduled]", and
 * sendSmsMmsDataMessage sends the text through the klinker Transaction. The fields context,
 * phoneNumber and mConversationPrefs are overwritten for each entry and read by the later steps,
 * so those steps must run in this order within one iteration. Sent entries are cleared 500 ms
 * after the loop ends.
 */
package com.zenrilor.messaging.common.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.StripAccents
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.data.Message
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.PhoneNumberUtils
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.personality.WebService
import java.io.UnsupportedEncodingException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus

class ScheduledMessageReceiver : BroadcastReceiver() {

    /**
     * Built inside the worker thread in onReceive; being lateinit, any use before onReceive
     * throws.
     */
    private lateinit var db: ContactsDatabase
    /**
     * Replaced for each entry in the loop; sendSmsMmsDataMessage reads it to choose private MMS
     * (type 4) for a single recipient.
     */
    private var mConversationPrefs: ConversationPrefsHelper? = null
    /**
     * Set by onReceive; updateScheduledMessage and sendSmsMmsDataMessage use it, partly with !!,
     * so onReceive must run first.
     */
    var context : Context? = null
    /**
     * Holds the recipient string of the entry being processed, overwritten each iteration.
     */
    private var phoneNumber: String? = null

    /**
     * Returns at once; all database and content-provider work runs on a new Thread, one per
     * broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        Thread {
            db = ContactsDatabase(context)
            // The same cutoff is later passed to removeSentDrunkMessages, so the cleanup uses the
            // timestamp that selected these entries.
            val currentTime = DateFormatter.generateFutureTimestamp(2000)
            var allDelayedMessageInfo = db.getDrunkMessages(currentTime, db.myActiveUserID)
            for(i in allDelayedMessageInfo.indices) {
                val messageType = allDelayedMessageInfo[i].type
                phoneNumber = allDelayedMessageInfo[i].recipientNumber
                val delayedMessageContent = allDelayedMessageInfo[i].content
                val conversationId = allDelayedMessageInfo[i].threadID
                val delayedAt = allDelayedMessageInfo[i].delay
                var localLMessageId = allDelayedMessageInfo[i].localMessageId


                // Built for this entry's thread so the send step sees that conversation's
                // incognito setting.
                mConversationPrefs = ConversationPrefsHelper(context, conversationId)
                val isSyncing = CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)
                if (isSyncing) {
                    // Content and delayedAt must be non-null; !! throws otherwise, which ends the
                    // thread and skips the remaining entries and the cleanup.
                    updateScheduledMessage(delayedMessageContent!!, localLMessageId)
                }

                if (isSyncing) {
                    removeScheduledMessage(conversationId, delayedMessageContent!!, delayedAt!!, -1)
                } else {
                    removeScheduledMessage(conversationId, delayedMessageContent!!, delayedAt!!, localLMessageId)
                }


                // Splits on commas, so "555,777" yields two recipients, which for a data message
                // selects group MMS (type 3).
                val phoneNumbers = PhoneNumberUtils.getNumbersArrayDelimited(phoneNumber, ",")
                // Passed as isDataMessage; false selects plain SMS (type 0), true selects one of
                // the MMS types.
                val isWapPush = messageType == Transaction.DATA_MESSAGE
                sendSmsMmsDataMessage(phoneNumbers, delayedMessageContent, isWapPush, conversationId)
            }

            // Runs on the main looper 500 ms after the loop, using the db instance created in this
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({
                db.removeSentDrunkMessages(currentTime)
            }, 500L)
        }.start()

    }

    private fun removeScheduledMessage(
        conversationId: Long,
        delayedMessageContent: String,
        delayedAt: String,
        localMessageId: Long
    ) {

        // Uses the application context, not the context field, so it does not depend on onReceive
        // having set that field.
        val context = MessagingApp.application
        val uri = Uri.parse("content://sms")
        val selection = "thread_id = ?"
        val selectionArgs = arrayOf(conversationId.toString())
        // The LIMIT clause is appended to the sort-order argument because query() has no separate
        // limit parameter.
        val limit = "date DESC LIMIT 4"
        val cursor = context.contentResolver.query(
            uri,
            null,
            selection,
            selectionArgs,
            limit
        )

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 0 is read as the row id handed to Message.
                    val messageId = cursor.getLong(0)
                    // column 12 holds the message body
                    var content = cursor.getString(12)
                    // For content "Hi" and delayedAt "…14:05:09" the expected body is "Hi
                    // [Scheduled] 2:05:09 PM"; if the date cannot be parsed, the suffix becomes
                    // the text "null".
                    if (content == delayedMessageContent + " [Scheduled] " + generateMessageData(delayedAt)) {
                        val message = Message(context, messageId)
                        message.markRead()
                        message.delete()
                        break
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            // Any failure is only logged, and the finally block still closes the cursor.
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
    }


    /**
     * Tries three lookups in turn: by localMessageId, then a text search for the
     * signature-stripped content, then a scan of recent sent scheduled messages. Whichever one
     * matches writes the full delayedMessageContent (signature included) and posts sticky
     * list-refresh events for that conversation.
     */
    fun updateScheduledMessage(delayedMessageContent: String, localMessageId: Long) {
        var messageContent = delayedMessageContent
        // !! throws if no send settings are returned; this is the only step that needs the context
        // field.
        val settings = Utils.getDefaultSendSettings(context)!!
        if (settings.signature != null && settings.signature.isNotEmpty()) {
            val signature = settings.signature
            // With signature "-sig", "Hi\n-sig" becomes "Hi", the form used for the search and the
            // scan below.
            messageContent = delayedMessageContent.replace("\n$signature", "")
        }

        var messageItem = DataSource.getMessage(MessagingApp.application, localMessageId)
        if (messageItem != null) {
            val messageId = messageItem.id
            val conversationId = messageItem.conversationId
            val messageContent = messageItem.data
            DataSource.updateScheduledMessage(MessagingApp.application, messageId, delayedMessageContent)
            // Sticky posting keeps the latest event for subscribers that register after it is
            // sent.
            EventBus.getDefault().postSticky(UpdateMessageListEvent(conversationId, null))
            EventBus.getDefault().postSticky(UpdateConversationListEvent(conversationId, null))
        } else {
            // Used only when the id lookup returns nothing.
            val messageCursor = DataSource.searchMessages(MessagingApp.application, messageContent)
            if(messageCursor != null && messageCursor.moveToFirst()) {
                val messageId = messageCursor.getLong(0)
                val conversationId = messageCursor.getLong(messageCursor.getColumnIndex("conversation_id"))
                val messageContent = messageCursor.getString(messageCursor.getColumnIndex("data"))
                DataSource.updateScheduledMessage(MessagingApp.application, messageId, delayedMessageContent)
                EventBus.getDefault().postSticky(UpdateMessageListEvent(conversationId, null))
                EventBus.getDefault().postSticky(UpdateConversationListEvent(conversationId, null))
            } else {
                // Last fallback: passes 10 to getNumberOfMessages and stops at the first message
                // that matches.
                var messageList = DataSource.getNumberOfMessages(MessagingApp.application, 10)
                for (message in messageList) {
                    // type 2: sent message
                    if (StripAccents.stripAccents(message.data) == messageContent && message.type == 2 && message.isScheduledMessage) {
                        DataSource.updateScheduledMessage(MessagingApp.application, message.id, delayedMessageContent)
                        EventBus.getDefault().postSticky(UpdateMessageListEvent(message.conversationId, null))
                        EventBus.getDefault().postSticky(UpdateConversationListEvent(message.conversationId, null))
                        break
                    }
                }
            }
            // The cursor is closed here only in the fallback branch; the id-lookup branch opens
            // none.
            messageCursor?.closeSilent()

        }

    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into "h:mm:ss a" time (14:05:09 → "2:05:09 PM") in the
     * default locale; returns null when parsing fails.
     */
    fun generateMessageData(delayedAt: String): String? {
        val format1: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val format2: DateFormat = SimpleDateFormat("h:mm:ss a")
        var date: Date? = null
        try {
            date = format1.parse(delayedAt)
            return format2.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Chooses the message type, stops early when the poll-discussion checks fail, then posts the
     * send to the main thread and refreshes notifications.
     */
    fun sendSmsMmsDataMessage(
        recipients: Array<String>,
        body: String?,
        isDataMessage: Boolean,
        conversationId: Long
    ) {

        val sendRequest = Transaction(context, SmsHelper.getSendSettings(context))
        val message = com.klinker.android.send_message.Message(body, recipients)
        // message types: 0 sms, 3 group mms, 4 private mms, 2 mms, 12 follow poll request
        if (!isDataMessage) {
            message.type = 0
        } else {
            if (recipients.size > 1) {
                message.type = 3
            } else {
                if (mConversationPrefs != null && mConversationPrefs!!.incognitoModeEnabled) {
                    message.type = 4
                } else {
                    message.type = 2
                }
            }
        }
        // A single address starting with "+859" overrides the earlier choice, even SMS type 0,
        // with type 12 and marks the send as a follow message.
        var sendingFollowMessage = false
        if (message.addresses.size == 1) {
            val destinationlNumber = message.addresses[0]
            if (destinationlNumber.startsWith("+859")) {
                message.type = 12
                sendingFollowMessage = true
            }
        }

        //Check if this request is for follow conversation & this is a creator & check min credits
        val dbHelper = PollsDBHelper.getInstance(context)
        // Credit and status checks apply only when this conversation is a poll discussion where
        // the user is the creator.
        val pollDiscussionItem = dbHelper.getPollDiscussionItem(conversationId)
        if (pollDiscussionItem != null && pollDiscussionItem.participationType.equals("creator", true)) {
            val currentBalance = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)
            if (!currentBalance.equals("-", true)) {
                val minCredits = "0.2".toDouble()
                // "0.15" is below 0.2, so a toast is shown and nothing is sent; "0.2" passes.
                if (!(currentBalance!!.toDouble() >= minCredits)) {
                    //Exit without executing anything
                    val message = context!!.getString(R.string.follow_conversation_not_enough_credits)
                    Console.toastThemed(message, true, 1)
                    return
                }
            }

            val pollStatus = pollDiscussionItem.status
            // Ended and deleted discussions both stop the send with the same "conversation was
            // ended" text.
            if (pollStatus.contains("ended")) {
                val message = context!!.getString(R.string.conversation_was_ended)
                Console.toastThemed(message, true, 1)
                return
            }

            if (pollDiscussionItem.status.contains("deleted")) {
                val message = context!!.getString(R.string.conversation_was_ended)
                Console.toastThemed(message, true, 1)
                return
            }

        }

        if (message.toString() != "") {
            val finalMessage: com.klinker.android.send_message.Message = message
            val finalSendingFollowMessage = sendingFollowMessage
            // Posted to the main looper, so the notification update below may run before the send
            // starts.
            Handler(Looper.getMainLooper()).post {
                sendRequest.sendNewMessage(
                    finalMessage,
                    conversationId,
                    if (finalSendingFollowMessage) object :
                        ComposeViewBase.OnFollowMessageSendListener {
                        // Only passed when sendingFollowMessage is true; otherwise the listener
                        // argument is null.
                        override fun onFollowSend(conversationId: Long) {
                            val mConversationPrefs =
                                ConversationPrefsHelper(context, conversationId)
                            if (pollDiscussionItem != null) {
                                if ("creator".equals(pollDiscussionItem.participationType, true)) {
                                    // A creator's send resets the answered flag, which allows the
                                    // next recipient reply to be charged again.
                                    mConversationPrefs.putBoolean(
                                        "pref_key_follow_message_answered",
                                        false
                                    )
                                } else if ("recipient".equals(
                                        pollDiscussionItem.participationType,
                                        true
                                    )
                                ) {
                                    val answered = mConversationPrefs.getBoolean(
                                        "pref_key_follow_message_answered",
                                        false
                                    )
                                    if (!answered) {
                                        // The flag is set before the charge request, so it stays
                                        // true even if the request fails.
                                        mConversationPrefs.putBoolean(
                                            "pref_key_follow_message_answered",
                                            true
                                        )
                                        //Charge if needed
                                        WebService.chargeForFollowConversation(
                                            pollDiscussionItem.participationType,
                                            object : OptPollingResponseListener {
                                                override fun onSuccess(response: String) {
                                                    try {
                                                        // Runs only on success, to refresh the stored credit
                                                        // balance after the charge.
                                                        CFirebaseMessagingService.updateCreditBalance()
                                                    } catch (ex: UnsupportedEncodingException) {
                                                        ex.printStackTrace()
                                                    }
                                                }

                                                // Failures are ignored; nothing is retried and the
                                                // flag is not reset.
                                                override fun onFailure(errorMessage: String) {}
                                            })
                                    }

                                }
                            }

                        }
                    } else null,
                    null
                )
            }
        }

        // check if SMS permission is granted
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // permission not granted
            Log.d(TAG, "READ_SMS permission not granted, asking for it...");
        } else {
            // permission granted
            Log.d(TAG, "READ_SMS permission granted, do your stuff...");
            // Notifications are refreshed only when READ_SMS is granted; otherwise the method just
            // logs.
            NotificationManager.update(context)
        }


    }

    companion object {
        private var TAG = ScheduledMessageReceiver::class.java.simpleName
        @JvmField
        var NOTIFICATION_ID = "notification-id"
    }

}
