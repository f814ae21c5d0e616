/*
 * Replaces the text of a disappearing message in the device SMS/MMS store when its timer fires,
 * then tells the UI to refresh. onReceive takes a wake lock, enqueues the task service and moves
 * all database and provider work onto a new thread. That thread loads the stored record by id. It
 * then rewrites the message at a known content URI through updateMessage, or, with no URI, finds
 * the SMS row by its marked body in getSmsMessageId and rewrites it in removeDisappearingMessage.
 * Three seconds later the record is deleted on the main thread.
 */
package com.zenrilor.messaging.common.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.mms.MMSPart
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.PduPersister
import com.klinker.android.send_message.BroadcastUtils
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.model.CUser
import com.zenrilor.messaging.service.TaskButlerService
import com.zenrilor.messaging.service.WakefulIntentService
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils

import java.nio.charset.StandardCharsets
import java.util.Locale

class DisappearingMessageReceiver : BroadcastReceiver() {
    private var phoneNumber: String? = null
    private var db: ContactsDatabase? = null
    private var user: CUser? = null
    /**
     * Assigned at the start of onReceive, before the worker thread starts; updateMessage and
     * removeDisappearingMessage read it, so calling them earlier throws for an uninitialized
     * lateinit property.
     */
    private lateinit var mContext: Context
    private val TAG = DisappearingMessageReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        WakefulIntentService.acquireStaticLock(context)

        // Wake up the Task Butler
        TaskButlerService.enqueueWork(context, Intent(context, TaskButlerService::class.java))

        mContext = context
        // Database reads and content provider updates run on a plain thread, so onReceive returns
        // as soon as the thread starts.
        Thread {
            db = ContactsDatabase(context)
            user = db!!.getMyActiveUserInfo()
            // -1 is the fallback when the extra is missing, and it is passed to the database
            // lookup unchanged.
            val disappearingId = intent.getLongExtra("com.zenrilor.messaging.DISAPPEARING_ID", -1)
            // The URI extra is optional; a missing string yields null without any parse.
            var uri: Uri? = intent.getStringExtra("com.zenrilor.messaging.DISAPPEARING_URI")?.let { Uri.parse(it) }
            //uri can be null, we will try to retrieve it from database
            val disappearingMessage = db!!.getDisappearingMessageByDmId(disappearingId)
            // Of the stored record, type is the SMS box type used in the query filter, delayMillis
            // becomes part of the marked body text, and threadID narrows the search unless it is
            // -1.
            val type = disappearingMessage.type
            phoneNumber = disappearingMessage.recipientNumber
            val smsBody = disappearingMessage.content
            val threadId = disappearingMessage.threadID
            val delay = disappearingMessage.delayMillis
            val isDataMessage = disappearingMessage.isDataMessage
            // The intent's URI takes priority; the stored messageUri is used only when the extra
            // was absent.
            if (uri == null) {
                uri = disappearingMessage.messageUri
            }
            // With a URI the row is rewritten directly; without one the row must be found by body
            // text, so that path handles SMS only.
            if (uri != null) {
                updateMessage(uri, isDataMessage)
            } else {
                // smsBody!! throws if the record has no content, which ends the thread before the
                // delayed removal is posted.
                removeDisappearingMessage(threadId, smsBody!!, delay, type, isDataMessage)
            }
            // Remove the handled entry from the database after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main looper 3000 ms after posting, so the record stays in the
                // database briefly after the rewrite; db is the instance opened on the worker
                // thread.
                db!!.removeSentDisappearingMessage(disappearingId)
            }, 3000)
        }.start()
    }

    /**
     * This method will update the message content.
     * E.g: replace the original content with '👻Disappeared message'
     */
    private fun updateMessage(messageUri: Uri, isDataMessage: Boolean) {
        // Filled only on the SMS branch; the MMS branch replaces the text part through the PDU
        // persister instead.
        val values = ContentValues()
        if (isMMS(messageUri)) {
            try {
                // A fresh body holding one plain-text part with the notice is handed to
                // updateParts for the message at messageUri.
                val body = PduBody()
                val part = MMSPart()
                part.Name = "text"
                part.MimeType = "text/plain"
                // The notice is the leading symbol, the localized disappeared_message string
                // formatted with the current advanced-feature timestamp, and a " [Data Messaging]"
                // suffix for data messages, encoded with Kotlin's default UTF-8.
                part.Data =
                    ("\uD83D\uDC7B " + mContext.getString(
                        R.string.disappeared_message,
                        DateFormatter.getAdvFeatureTimeStamp()
                    )
                            + (if (isDataMessage) " [Data Messaging]" else "")).toByteArray()
                updateTextPart(body, part)
                //Update the original message
                PduPersister.getPduPersister(mContext).updateParts(messageUri, body, null)
            } catch (e: MmsException) {
                // Only MmsException is caught, and the refresh broadcast below still goes out.
                Log.e(TAG, "Failed to load the message: $messageUri", e)
            }
        } else {
            // SMS rows keep the notice in the body column, with the same text as the MMS part.
            values.put(
                "body",
                ("\uD83D\uDC7B " + mContext.getString(
                    R.string.disappeared_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                )
                        + (if (isDataMessage) " [Data Messaging]" else ""))
            )
            // A null selection means only the row the URI addresses is changed.
            mContext.contentResolver.update(
                messageUri, values, null, null
            )
        }

        // the updated data can be reflected in the UI
        BroadcastUtils.sendExplicitBroadcast(
            mContext,
            Intent(),
            "com.klinker.android.send_message.REFRESH"
        )
    }

    fun isMMS(messageUri: Uri?): Boolean {
        return messageUri.toString().lowercase(Locale.getDefault())
            .startsWith("content://mms/")
    }

    /**
     * Rewrites the SMS row matched by body. If no row matches, getSmsMessageId returns 0 and the
     * URI built from that id is updated instead.
     */
    private fun removeDisappearingMessage(
        threadId: Long,
        smsBody: String,
        delay: Long,
        type: Int,
        isDataMessage: Boolean
    ) {
        val id = getSmsMessageId(threadId, smsBody, type, isDataMessage, delay)
        val messageUri = MessageUtils.getMessageUriById(id)
        val values = ContentValues()
        // The text is the same notice as in updateMessage, with the data-message suffix chosen by
        // branch rather than inline.
        if (isDataMessage) {
            values.put(
                "body",
                "\uD83D\uDC7B " + mContext.getString(
                    R.string.disappeared_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                ) + " [Data Messaging]"
            )
        } else {
            values.put(
                "body",
                "\uD83D\uDC7B " + mContext.getString(
                    R.string.disappeared_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                )
            )
        }
        mContext.contentResolver.update(
            messageUri,
            values,
            null,
            null
        )
        // The same refresh broadcast as in updateMessage, sent whether or not a row matched.
        BroadcastUtils.sendExplicitBroadcast(
            mContext,
            Intent(),
            "com.klinker.android.send_message.REFRESH"
        )
    }

    /**
     * Finds the newest SMS whose body equals the stored content followed by " [Disappearing] " and
     * the delay; for example, content "hi" with delay 60000 gives "hi [Disappearing] 60000". Rows
     * are filtered by type, and by thread unless threadId is -1, sorted newest first and capped at
     * 10. Only the first row's _id is used. Returns 0 when the application context, the resolver
     * or any matching row is missing.
     */
    private fun getSmsMessageId(
        threadId: Long,
        smsBody: String,
        type: Int,
        isDataMessage: Boolean,
        delay: Long
    ): Long {
        // Queries go through the application context, not the receiver's, so a null application
        // yields no cursor and the id stays 0.
        val mApplication = MessagingApp.application
        val context = mApplication?.applicationContext
        var cursor: Cursor? = null
        var smsMessageId: Long = 0
        // The body text is a bound argument, while type and threadId are numbers placed directly
        // in the selection.
        val selectionArgs = arrayOf("$smsBody [Disappearing] $delay")
        if (threadId != -1L) {
            if (context != null) {
                val resolver = context.contentResolver
                if (resolver != null) {
                    // LIMIT 10 travels inside the sort order string, because query takes no
                    // separate limit.
                    cursor = resolver.query(
                        SmsHelper.SMS_CONTENT_PROVIDER,
                        SmsMessageIdQuery.PROJECTION,
                        "type = " + type + " AND body = ? AND thread_id = " + threadId,
                        selectionArgs,
                        "date desc LIMIT 10"
                    )
                }
            }
        } else {
            if (context != null) {
                val resolver = context.contentResolver
                if (resolver != null) {
                    cursor = resolver.query(
                        SmsHelper.SMS_CONTENT_PROVIDER,
                        SmsMessageIdQuery.PROJECTION,
                        "type = " + type + " AND body = ?",
                        selectionArgs,
                        "date desc LIMIT 10"
                    )
                }
            }
        }
        if (cursor != null) {
            // The count is checked before moving to the first row; an empty cursor leaves the id
            // at 0.
            if (cursor.count > 0 && cursor.moveToNext()) {
                smsMessageId =
                    cursor.getLong(cursor.getColumnIndex("_id"))
            }
            // Closed on both outcomes once the id has been read.
            cursor.close()
        }
        return smsMessageId
    }

    /**
     * Columns requested from the SMS provider; only _id is read back.
     */
    interface SmsMessageIdQuery {
        companion object {
            val PROJECTION = arrayOf(
                "_id",
                "thread_id",
                "body",
                "address"
            )
        }
    }

    companion object {
        // The notification id
        private var NOTIFICATION_ID = "notification-id"

        // The notification
        private var NOTIFICATION = "notification"
        /**
         * Wraps an MMSPart as a PduPart, appends it to pb and returns the byte length of its data.
         * Text MIME types get the UTF-8 charset. The name becomes the content location, and the
         * name with its last extension removed becomes the content id: photo.jpg gives location
         * photo.jpg and id photo, while text stays text for both.
         */
        fun updateTextPart(pb: PduBody, p: MMSPart): Int {
            val body = pb
            var name = p.Name
            val part = PduPart()
            if (p.MimeType.startsWith("text")) {
                part.charset = CharacterSets.UTF_8
            }
            part.contentType = p.MimeType.toByteArray(StandardCharsets.UTF_8)
            part.contentLocation = name.toByteArray(StandardCharsets.UTF_8)
            val index = name.lastIndexOf(".")
            if (index != -1) {
                name = name.substring(0, index)
            }
            part.contentId = name.toByteArray(StandardCharsets.UTF_8)
            part.data = p.Data
            body.addPart(part)
            return part.data.size
        }
    }
}
