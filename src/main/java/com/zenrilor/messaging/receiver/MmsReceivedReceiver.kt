/*
 * Reads the downloaded MMS row and stores it in the app's database only when the sync flag is set.
 * It then always notifies and posts a refresh. handleMms and mmsRows are also exposed statically.
 * handleMms takes a cursor on the MMS row and closes it, then builds one Message per displayable
 * part through mmsRows and inserts them one by one.
 */
package com.zenrilor.messaging.receiver

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler
import org.greenrobot.eventbus.EventBus

/**
 * An MMS that the SMS library's PushReceiver downloaded into the phone's store: once the message
 * history is synced it is copied into the app's own store too, then it is notified like a received
 * SMS.
 */
class MmsReceivedReceiver : com.klinker.android.send_message.MmsReceivedReceiver() {

    override fun onMessageReceived(context: Context, uri: Uri) {
        val cursor = SmsMmsUtils.getMmsMessage(context, uri, null)
        // A missing or empty row stops here with only a log line, so nothing is stored, notified
        // or refreshed.
        if (cursor == null || !cursor.moveToFirst()) {
            cursor?.closeSilent()
            Log.w(TAG, "the received MMS $uri is not in the store")
            return
        }
        // The thread id is read before handleMms, which closes the cursor.
        val threadId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.THREAD_ID))
        // The uri's last segment is the MMS id. A message with no sender address is notified with
        // an empty address.
        val address = getFrom(context, ContentUris.parseId(uri)) ?: ""
        var inserted = 0L
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            inserted = handleMms(context, uri, cursor, threadId, true)
        } else {
            // When unsynced, the cursor is closed here instead, and notify still runs with
            // inserted left at 0.
            cursor.closeSilent()
        }
        InsertMessageNotifyHandler(context).notify(uri, address, inserted)
        EventBus.getDefault().postSticky(RefreshNeededEvent())
    }

    override fun onError(context: Context, error: String) {
        Log.w(TAG, "an MMS could not be downloaded: $error")
    }

    companion object {
        private val TAG = MmsReceivedReceiver::class.java.simpleName
        /** The address type of an MMS's sender (PduHeaders.FROM). */
        private const val ADDRESS_FROM = 137

        /**
         * Copies an MMS of the phone's store (the cursor on its row, which this closes) into the
         * app's store, in its thread: a row for its text and one for each media part (the part's
         * uri). Returns the last row's id, -1 if nothing was stored.
         */
        @JvmStatic
        fun handleMms(context: Context, uri: Uri, cursor: Cursor, threadId: Long, incoming: Boolean): Long {
            val mmsId: Long
            val timestamp: Long
            // The cursor is closed in finally, so it is released even when a missing column makes
            // getColumnIndexOrThrow throw.
            try {
                mmsId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms._ID))
                // The MMS DATE column is in seconds while the app's rows use milliseconds, so
                // 1,234 becomes 1,234,000.
                timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.DATE)) * 1000L
            } finally {
                cursor.closeSilent()
            }
            var inserted = -1L
            // Rows are inserted in part order and only the last insert's id is returned; with no
            // usable parts it stays -1.
            for (row in mmsRows(context, mmsId, threadId, timestamp, incoming)) {
                inserted = DataSource.insertMessageUpdateOrCreateConvo(context, row, threadId, row.fromNumber)
            }
            Log.d(TAG, "mms $uri stored in thread $threadId")
            return inserted
        }

        /**
         * The app's rows of an MMS of the phone's store: one for its text and one for each media
         * part (the part's uri), unread when it came in.
         */
        @JvmStatic
        fun mmsRows(context: Context, mmsId: Long, threadId: Long, timestamp: Long, incoming: Boolean): List<Message> {
            // Only incoming messages get a sender; sent rows keep fromNumber null.
            val from = if (incoming) getFrom(context, mmsId) else null
            val rows = ArrayList<Message>()
            // No sort order is given, so parts come in the provider's default order; a null cursor
            // yields an empty list.
            context.contentResolver.query(Uri.parse("content://mms/part"),
                arrayOf("_id", "ct", "text"), "mid = ?", arrayOf(mmsId.toString()), null)?.use {
                while (it.moveToNext()) {
                    val partId = it.getLong(0)
                    val type = it.getString(1) ?: continue
                    // Parts without a content type and the SMIL layout part produce no row.
                    if (type == "application/smil") continue
                    val data = if (type == MimeType.TEXT_PLAIN) {
                        // Plain text comes from the part's text column. When that column is null
                        // it comes from SmsMmsUtils.getMmsText with the part id.
                        it.getString(2) ?: SmsMmsUtils.getMmsText(partId.toString(), context)
                    } else {
                        Uri.parse("content://mms/part/$partId").toString()
                    }
                    rows.add(Message().apply {
                        conversationId = threadId
                        this.data = data
                        mimeType = type
                        this.timestamp = timestamp
                        this.type = if (incoming) Message.TYPE_RECEIVED else Message.TYPE_SENT
                        // Received rows start unread and unseen; sent rows start read and seen.
                        read = !incoming
                        seen = !incoming
                        messageType = "mms"
                        fromNumber = from
                    })
                }
            }
            return rows
        }

        /** The sender's number of an MMS of the store. */
        private fun getFrom(context: Context, mmsId: Long): String? =
            context.contentResolver.query(Uri.parse("content://mms/$mmsId/addr"), arrayOf("address"),
                "type = ?", arrayOf(ADDRESS_FROM.toString()), null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }
}
