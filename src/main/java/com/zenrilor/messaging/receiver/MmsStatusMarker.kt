/*
 * Finds the app row that corresponds to a platform MMS and moves it to sent, delivered or read.
 * Each public entry point calls mark with its target type. mark reads the PDU's date and thread,
 * resolves the conversation from the recipient list, then walks the PDU's supported parts against
 * that conversation's 20 latest rows. A row qualifies by eligible current type, MIME type, a
 * five-second window and, for plain text, trimmed body; the closest in time wins, and each row is
 * claimed at most once. A single sticky UpdateMessageListEvent carrying the target type is posted
 * when anything changed.
 */
package com.zenrilor.messaging.receiver

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.MessageUtils
import kotlin.math.abs
import org.greenrobot.eventbus.EventBus

/**
 * Maps stock-MMS-store status onto the matching rows in the app's database.
 */
object MmsStatusMarker {

    /**
     * Holds the PDU's date in seconds and its thread id.
     */
    private class PduRow(val dateSeconds: Long, val threadId: Long)

    /**
     * Reads only the first matching row. It returns null when the PDU is missing or its date is
     * null or not a whole number, which makes mark return false.
     */
    private fun queryPduRow(context: Context, mmsMessageId: Long): PduRow? {
        val mmsQuery = Uri.parse("content://mms/")
        val cursor = context.contentResolver.query(mmsQuery, arrayOf("date", "thread_id"), "_id = ?", arrayOf(mmsMessageId.toString()), null)
        var row: PduRow? = null
        if (cursor != null && cursor.moveToFirst()) {
            val dateSec = cursor.getString(0)?.toLongOrNull()
            if (dateSec != null) row = PduRow(dateSec, cursor.getLong(1))
        }
        cursor?.closeSilent()
        return row
    }

    // target types: 1 = sent, 4 = delivered, 16 = read
    @JvmStatic
    fun markSent(
        context: Context,
        mmsMessageId: Long,
        expectedThreadId: Long = 0L
    ): Boolean = mark(context, mmsMessageId, expectedThreadId, 1)

    /**
     * markSent's thread id defaults to 0, but delivered and read callers must pass one. Passing 0
     * still disables the thread check in mark.
     */
    @JvmStatic
    fun markDelivered(
        context: Context,
        mmsMessageId: Long,
        expectedThreadId: Long
    ): Boolean = mark(context, mmsMessageId, expectedThreadId, 4)

    @JvmStatic
    fun markRead(
        context: Context,
        mmsMessageId: Long,
        expectedThreadId: Long
    ): Boolean = mark(context, mmsMessageId, expectedThreadId, 16)

    // returns true when at least one row was updated
    private fun mark(
        context: Context,
        mmsMessageId: Long,
        expectedThreadId: Long,
        targetType: Int
    ): Boolean {
        try {
            val row = queryPduRow(context, mmsMessageId) ?: return false
            // A non-zero expected thread that differs from the stored one rejects the mark; e.g.
            // expected 7 against stored 9 returns false.
            if (expectedThreadId != 0L && row.threadId != expectedThreadId) {
                Log.d(
                    TAG,
                    "mms=$mmsMessageId belongs to thread ${row.threadId}, expected $expectedThreadId"
                )
                return false
            }
            val mmsUri = MessageUtils.getMMSMessageUriById(mmsMessageId)
            val to = SmsMmsUtils.getMmsTo(mmsUri, context)
            if (to.isEmpty()) {
                Log.d(TAG, "no recipients for mms=$mmsMessageId, skipping status mark")
                return false
            }
            // Recipients are joined with commas to form the lookup key; when no conversation is
            // found, mark returns false.
            val conversationId = DataSource.findConversationId(context, to.joinToString(",")) ?: run {
                Log.d(TAG, "no conversation for mms=$mmsMessageId, skipping status mark")
                return false
            }

            val partQuery = Uri.parse("content://mms/part")
            val cursor = context.contentResolver.query(
                partQuery,
                arrayOf("_id", "ct", "_data", "text"),
                "mid=?", arrayOf(mmsMessageId.toString()), null
            ) ?: return false

            // Only the conversation's 20 latest rows are candidates.
            val sentLike = DataSource.getMessages(context, conversationId, 20)
            var updated = false
            // row types that may move to the target type (2 = sending)
            val eligibleTypes: Set<Int> = when (targetType) {
                1 -> setOf(2)
                16 -> setOf(2, 1, 4)
                else -> setOf(2, 1)
            }
            // handled keeps two parts of the same PDU from claiming the same row.
            val handled = mutableSetOf<Long>()
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getString(0)
                    val mimeType = cursor.getString(1)
                    if (mimeType != null && MimeType.isSupported(mimeType)) {
                        // Non-text parts have no body to compare, so a null bodyMatch disables the
                        // body check.
                        val bodyMatch: String? = if (mimeType == MimeType.TEXT_PLAIN) {
                            var text = if (cursor.getString(2) != null)
                                SmsMmsUtils.getMmsText(id!!, context)
                            else
                                cursor.getString(3)
                            text = text ?: ""
                            text = text.trim()
                            if (SmsHelper.isDataMessage(text)) text = text.replace("[Data Messaging]", "")
                            text.trim()
                        } else null
                        // Thread-local, type-local, mime-local, time-window-local
                        // body equality. Picks the closest-in-seconds match so two
                        // rapid repeats with the same body do not mis-attach.
                        val matches = sentLike.filter { m ->
                            m.id !in handled &&
                            m.type in eligibleTypes &&
                            mimeType == m.mimeType &&
                            abs(m.timestamp / 1000 - row.dateSeconds) <= 5L &&
                            (bodyMatch == null || bodyMatch == m.data?.trim())
                        }
                        // The window is inclusive: with a PDU date of 1000 s, rows from 995000 ms
                        // up to 1005999 ms qualify. minByOrNull keeps the first of equally close
                        // candidates in sentLike order.
                        val match = matches.minByOrNull {
                            abs(it.timestamp / 1000 - row.dateSeconds)
                        }
                        if (match != null) {
                            // Read uses its own update, then hands the match's timestamp to
                            // ReadReceiptMarker.markEarlierAsRead for the conversation.
                            if (targetType == 16) {
                                DataSource.updateMessageTypeRead(context, match.id)
                                ReadReceiptMarker.markEarlierAsRead(context, conversationId, match.timestamp)
                            } else {
                                DataSource.updateMessageType(context, match.id, targetType)
                            }
                            handled += match.id
                            updated = true
                        }
                    }
                } while (cursor.moveToNext())
            }
            cursor.closeSilent()

            if (updated) {
                EventBus.getDefault().postSticky(
                    UpdateMessageListEvent(conversationId, null, targetType)
                )
            } else {
                Log.d(TAG, "no row matched for mms=$mmsMessageId in convo=$conversationId")
            }
            return updated
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private const val TAG = "MmsStatusMarker"
}
