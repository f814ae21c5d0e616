/*
 * Rewrites an expiring message in the device SMS/MMS store to a fixed notice when its timer fires,
 * then broadcasts a UI refresh. onReceive takes a wake lock, enqueues the task service and runs
 * the rest on a new thread. That thread loads the stored record by id. It then rewrites the
 * message at the intent's URI via updateMessage, or, when the intent gives no URI, locates the SMS
 * row by its marked body in getSmsMessageId and rewrites it in removeExplodeMessage. The record
 * itself is deleted on the main thread three seconds later.
 */
package com.zenrilor.messaging.common.receiver

import android.annotation.SuppressLint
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

class ExpiredMessageReceiver : BroadcastReceiver() {
    private var phoneNumber: String? = null
    private var db: ContactsDatabase? = null
    private var user: CUser? = null
    /**
     * Assigned in onReceive before the thread starts; updateMessage, isMMS and
     * removeExplodeMessage all read it, so calling them earlier throws for an uninitialized
     * lateinit property.
     */
    private lateinit var mContext: Context
    private val TAG = ExpiredMessageReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        WakefulIntentService.acquireStaticLock(context)

        // Wake up the Task Butler
        TaskButlerService.enqueueWork(context, Intent(context, TaskButlerService::class.java))

        mContext = context
        // Database and provider I/O are kept off the main thread, and onReceive returns as soon as
        // the thread starts.
        Thread {
            db = ContactsDatabase(context)
            user = db!!.getMyActiveUserInfo()
            // Falls back to -1 when the extra is absent.
            val explodeId = intent.getLongExtra("com.zenrilor.messaging.EXPLODE_ID", -1)
            var uri: Uri? = Uri.parse(intent.getStringExtra("com.zenrilor.messaging.EXPLODE_URI"))
            // An empty URI string counts as no URI, which sends control to the body-text search
            // below; only the intent supplies a URI here.
            if (uri.toString() == "") uri = null
            // Without a uri the message is looked up by its content
            val explodeMessage = db!!.getExplodeMessage(explodeId)
            // type filters the SMS box in the lookup, delayMillis forms part of the marked body,
            // and threadID limits the search unless it equals -1.
            val type = explodeMessage.type
            phoneNumber = explodeMessage.recipientNumber
            val smsBody = explodeMessage.content
            val threadId = explodeMessage.threadID
            val delay = explodeMessage.delayMillis
            val isDataMessage = explodeMessage.isDataMessage
            if (uri != null) {
                updateMessage(uri, isDataMessage)
            } else {
                // smsBody!! throws when the record has no content, which stops the thread before
                // the delayed removal is scheduled.
                removeExplodeMessage(threadId, smsBody!!, delay, type, isDataMessage)
            }
            // Remove the handled entry from the database after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                // Posted to the main looper and run after 3000 ms, using the db opened on the
                // worker thread.
                db!!.removeSentExplodeMessage(explodeId)
            }, 3000)
        }.start()
    }

    /**
     * This method will update the message content.
     * E.g: replace the original content with the exploded message notice
     */
    private fun updateMessage(messageUri: Uri, isDataMessage: Boolean) {
        // Used only for the SMS branch; MMS text is replaced through the PDU persister.
        val values = ContentValues()
        if (isMMS(messageUri)) {
            try {
                // One plain-text part holding the notice goes into a fresh body, which updateParts
                // then applies to the message at messageUri.
                val body = PduBody()
                val part = MMSPart()
                part.Name = "text"
                part.MimeType = "text/plain"
                // The notice is the leading symbol, the localized exploded_message string with the
                // current advanced-feature timestamp, plus " [Data Messaging]" for data messages,
                // as UTF-8 bytes.
                part.Data =
                    ("\u231B " + mContext.getString(
                        R.string.exploded_message,
                        DateFormatter.getAdvFeatureTimeStamp()
                    )
                            + (if (isDataMessage) " [Data Messaging]" else "")).toByteArray()
                updateTextPart(body, part)
                //Update the original message
                PduPersister.getPduPersister(mContext).updateParts(messageUri, body, null)
            } catch (e: MmsException) {
                // Logged and swallowed, so the refresh broadcast below is still sent.
                Log.e(TAG, "Failed to load the message: $messageUri", e)
            }
        } else {
            // For SMS the same notice goes straight into the body column.
            values.put(
                "body",
                ("\u231B " + mContext.getString(
                    R.string.exploded_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                )
                        + (if (isDataMessage) " [Data Messaging]" else ""))
            )
            // With no selection, only the row the URI points to is changed.
            mContext.contentResolver.update(
                messageUri, values,
                null, null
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
        // Asks the provider for the URI's MIME type and tests it for "mms". A null URI, or a
        // provider that returns no type, makes the !! operators throw NullPointerException.
        return mContext.contentResolver.getType(messageUri!!)!!.contains("mms")
    }

    /**
     * Rewrites the SMS row matched by body. When nothing matches, the id is 0 and the update
     * targets the URI that MessageUtils builds for 0.
     */
    private fun removeExplodeMessage(
        threadId: Long,
        smsBody: String,
        delay: Long,
        type: Int,
        isDataMessage: Boolean
    ) {
        val id = getSmsMessageId(threadId, smsBody, type, isDataMessage, delay)
        val messageUri = MessageUtils.getMessageUriById(id)
        val values = ContentValues()
        // The data-message suffix is picked by branch; otherwise the text matches updateMessage.
        if (isDataMessage) {
            values.put(
                "body",
                "\u231B " + mContext.getString(
                    R.string.exploded_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                ) + " [Data Messaging]"
            )
        } else {
            values.put(
                "body",
                "\u231B " + mContext.getString(
                    R.string.exploded_message,
                    DateFormatter.getAdvFeatureTimeStamp()
                )
            )
        }
        // The row is rewritten and the refresh broadcast follows, whether or not any row changed.
        mContext.contentResolver.update(
            messageUri,
            values,
            null,
            null
        )
        BroadcastUtils.sendExplicitBroadcast(
            mContext,
            Intent(),
            "com.klinker.android.send_message.REFRESH"
        )
    }

    /**
     * Finds the newest SMS whose body is the stored content, then " [Expire] ", then the delay;
     * for example, "hi" with 30000 gives "hi [Expire] 30000". Rows are filtered by type and,
     * unless threadId is -1, by thread, then ordered by date descending with at most 10 returned.
     * The first row's _id is the result, and 0 when there is no context, resolver or match. The
     * lint suppression covers getColumnIndex possibly returning -1.
     */
    @SuppressLint("Range")
    private fun getSmsMessageId(
        threadId: Long,
        smsBody: String,
        type: Int,
        isDataMessage: Boolean,
        delay: Long
    ): Long {
        // The application context is used, and a null application leaves cursor null and the
        // result 0.
        val mApplication = MessagingApp.application
        val context = mApplication?.applicationContext
        var cursor: Cursor? = null
        var smsMessageId: Long = 0
        var disappearingDbhelper: ContactsDatabase? = null
        if (context != null) {
            disappearingDbhelper = ContactsDatabase(context)
        }
        // Bound as a query argument, so the body text needs no escaping; type and threadId are
        // concatenated as numbers.
        val selectionArgs = arrayOf("$smsBody [Expire] $delay")
        if (threadId != -1L) {
            if (context != null) {
                val resolver = context.contentResolver
                if (resolver != null) {
                    // The row cap of 10 is passed inside the sort order string.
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
            // _id is read only after confirming at least one row and moving to it.
            if (cursor.count > 0 && cursor.moveToNext()) {
                smsMessageId =
                    cursor.getLong(cursor.getColumnIndex("_id"))
            }
            // Closed whether or not a row was found.
            cursor.close()
        }
        return smsMessageId
    }

    /**
     * Projection for the SMS lookup, private to this class; only _id is read from it.
     */
    private interface SmsMessageIdQuery {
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
        private var NOTIFICATION_ID: String = "notification-id"

        // The notification
        private var NOTIFICATION: String = "notification"

        @JvmStatic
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
