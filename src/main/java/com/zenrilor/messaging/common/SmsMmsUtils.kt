package com.zenrilor.messaging.common

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import com.zenrilor.messaging.receiver.MmsReceivedReceiver
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.ui.base.BaseListAdapter

/**
 * Reads the phone's SMS/MMS store (the Telephony provider) into the app's own models, and writes
 * sent messages into the app's store.
 */
object SmsMmsUtils {
    private const val TAG = "SmsMmsUtils"

    /**
     * A key that matches the same recipients however their numbers are written: the last seven
     * digits of each number, sorted and joined.
     */
    @JvmStatic
    fun createIdMatcher(phoneNumbers: String): String =
        phoneNumbers.split(",").map { it.filter(Char::isDigit) }.filter { it.isNotEmpty() }
            .map { if (it.length > 7) it.substring(it.length - 7) else it }
            .sorted().joinToString("")

    /**
     * The phone's threads, newest first, from position startIndex up to endIndex, with their
     * recipients' numbers and names, snippet, time and read state.
     */
    @JvmStatic
    @JvmOverloads
    fun queryConversations(
        context: Context,
        listeners: Collection<ProgressUpdateListener>? = null,
        startIndex: Int = 0,
        endIndex: Int = 250
    ): List<Conversation> {
        val result = ArrayList<Conversation>()
        val uri = Uri.parse("content://mms-sms/conversations?simple=true")
        val cursor = try {
            context.contentResolver.query(uri, arrayOf("_id", "date", "message_count", "recipient_ids", "snippet", "read"),
                null, null, "date desc")
        } catch (e: Exception) {
            Log.w(TAG, "cannot read threads", e)
            null
        } ?: return result
        cursor.use { c ->
            var index = 0
            while (c.moveToNext()) {
                if (index >= endIndex) break
                if (index++ < startIndex) continue
                val threadId = c.getLong(0)
                val numbers = getAddressesForRecipientIds(context, c.getString(3))
                val title = titleOf(numbers, context)
                result.add(
                    Conversation(
                        id = threadId,
                        timestamp = c.getLong(1),
                        snippet = c.getString(4),
                        mimeType = MimeType.TEXT_PLAIN,
                        read = c.getInt(5) == 1,
                        phoneNumbers = numbers.joinToString(", "),
                        idMatcher = createIdMatcher(numbers.joinToString(",")),
                        title = title
                    )
                )
            }
        }
        listeners?.forEach { it.onProgressUpdate(20) }
        return result
    }

    /** A thread's title: its recipients' contact names, a number where no contact has it. */
    @JvmStatic
    fun titleOf(numbers: List<String>, context: Context): String =
        numbers.joinToString(", ") { DataSource.isContact(it, context) ?: it }

    private fun getAddressesForRecipientIds(context: Context, recipientIds: String?): List<String> {
        if (recipientIds.isNullOrBlank()) return emptyList()
        val numbers = ArrayList<String>()
        for (id in recipientIds.split(" ").filter { it.isNotBlank() }) {
            try {
                context.contentResolver.query(Uri.parse("content://mms-sms/canonical-address/$id"), null, null, null, null)?.use {
                    if (it.moveToFirst()) numbers.add(it.getString(it.getColumnIndexOrThrow("address")))
                }
            } catch (e: Exception) {
                Log.w(TAG, "cannot read address $id", e)
            }
        }
        return numbers
    }

    /** The SMS and MMS messages of a phone thread, as rows of the app's store. */
    @JvmStatic
    fun queryConversationMessages(threadId: Long, context: Context): List<Message> {
        val result = ArrayList<Message>()
        try {
            context.contentResolver.query(Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.TYPE,
                    Telephony.Sms.STATUS, Telephony.Sms.ADDRESS),
                Telephony.Sms.THREAD_ID + " = ?", arrayOf(threadId.toString()), Telephony.Sms.DATE + " asc")?.use { c ->
                while (c.moveToNext()) {
                    result.add(Message().apply {
                        conversationId = threadId
                        data = c.getString(1) ?: ""
                        timestamp = c.getLong(2)
                        read = c.getInt(3) == 1
                        seen = read
                        type = smsTypeToMessageType(c.getInt(4), c.getInt(5))
                        mimeType = MimeType.TEXT_PLAIN
                        messageType = "sms"
                        if (type == Message.TYPE_RECEIVED) {
                            from = c.getString(6)
                            fromNumber = c.getString(6)
                        }
                    })
                }
            }
            // the thread's MMS too: a row for the text and one for each media part
            context.contentResolver.query(Telephony.Mms.CONTENT_URI,
                arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ),
                Telephony.Mms.THREAD_ID + " = ?", arrayOf(threadId.toString()), null)?.use { c ->
                while (c.moveToNext()) {
                    MmsReceivedReceiver.mmsRows(context, c.getLong(0), threadId, c.getLong(1) * 1000L,
                        c.getInt(2) == Telephony.Mms.MESSAGE_BOX_INBOX).forEach { it.read = c.getInt(3) == 1; it.seen = it.read; result.add(it) }
                }
            }
            result.sortBy { it.timestamp }
        } catch (e: Exception) {
            Log.w(TAG, "cannot read thread $threadId", e)
        }
        return result
    }

    /** The app's message type for an SMS box type and delivery status. */
    @JvmStatic
    fun smsTypeToMessageType(boxType: Int, status: Int): Int = when (boxType) {
        Telephony.Sms.MESSAGE_TYPE_INBOX -> Message.TYPE_RECEIVED
        Telephony.Sms.MESSAGE_TYPE_FAILED -> Message.TYPE_ERROR
        Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.MESSAGE_TYPE_QUEUED -> Message.TYPE_SENDING
        Telephony.Sms.MESSAGE_TYPE_SENT ->
            if (status == Telephony.Sms.STATUS_COMPLETE) Message.TYPE_DELIVERED
            else if (status == Telephony.Sms.STATUS_FAILED) Message.TYPE_ERROR else Message.TYPE_SENT
        else -> Message.TYPE_SENT
    }

    /** Marks the phone's messages of a thread read. */
    @JvmStatic
    fun markThreadRead(context: Context, threadId: Long) {
        try {
            val values = ContentValues(2)
            values.put(Telephony.Sms.READ, 1)
            values.put(Telephony.Sms.SEEN, 1)
            context.contentResolver.update(Telephony.Sms.CONTENT_URI, values,
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.READ + " = 0", arrayOf(threadId.toString()))
        } catch (e: Exception) {
            Log.w(TAG, "cannot mark thread $threadId read", e)
        }
    }

    /**
     * Writes a message being sent into the app's store: its text and each attachment as rows of
     * the thread, in the sending state; the conversation shows the newest of them.
     */
    @JvmStatic
    fun insertMessage(context: Context, message: com.klinker.android.send_message.Message, threadId: Long) {
        val now = System.currentTimeMillis()
        val isMms = !message.parts.isNullOrEmpty() || message.addresses.size > 1 || message.images.isNotEmpty()
        val rows = ArrayList<Message>()
        if (!message.text.isNullOrEmpty()) {
            rows.add(sendingRow(threadId, message.text, MimeType.TEXT_PLAIN, now, isMms))
        }
        message.parts?.forEach { part ->
            rows.add(sendingRow(threadId, "data:" + part.contentType, part.contentType, now, true))
        }
        message.images.forEach { _ ->
            rows.add(sendingRow(threadId, "data:" + MimeType.IMAGE_JPEG, MimeType.IMAGE_JPEG, now, true))
        }
        val phoneNumbers = message.addresses.joinToString(", ")
        for (row in rows) {
            DataSource.insertMessageUpdateOrCreateConvo(context, row, threadId, phoneNumbers)
        }
    }

    private fun sendingRow(threadId: Long, data: String, mime: String, time: Long, mms: Boolean) = Message().apply {
        conversationId = threadId
        this.data = data
        mimeType = mime
        timestamp = time
        type = Message.TYPE_SENDING
        read = true
        seen = true
        messageType = if (mms) "mms" else "sms"
    }

    /**
     * Deletes a message's copy from the phone's SMS store: the row of its thread (the app's
     * conversation id is the phone's thread id) with the same time and text.
     */
    @JvmStatic
    fun deleteInternalMessage(context: Context?, message: Message) {
        if (context == null) return
        try {
            context.contentResolver.delete(Telephony.Sms.CONTENT_URI,
                Telephony.Sms.THREAD_ID + " = ? AND " + Telephony.Sms.DATE + " = ? AND " + Telephony.Sms.BODY + " = ?",
                arrayOf(message.conversationId.toString(), message.timestamp.toString(), message.data ?: ""))
        } catch (e: Exception) {
            Log.w(TAG, "cannot delete message ${message.id} from the phone's store", e)
        }
    }

    /** A cursor on one SMS of the phone's store (the caller closes it). */
    @JvmStatic
    fun getSmsMessage(context: Context, uri: Uri, projection: Array<String>?): Cursor? = try {
        context.contentResolver.query(uri, projection, null, null, null)
    } catch (e: Exception) {
        Log.w(TAG, "cannot read $uri", e)
        null
    }

    /** A cursor on one MMS of the phone's store (the caller closes it). */
    @JvmStatic
    fun getMmsMessage(context: Context, uri: Uri, projection: Array<String>?): Cursor? = getSmsMessage(context, uri, projection)

    /** The text of an MMS part, by the part's id. */
    @JvmStatic
    fun getMmsText(id: String, context: Context): String {
        val sb = StringBuilder()
        try {
            context.contentResolver.openInputStream(Uri.parse("content://mms/part/$id"))?.use { input ->
                sb.append(input.bufferedReader(Charsets.UTF_8).readText())
            }
        } catch (e: Exception) {
            Log.w(TAG, "cannot read mms part $id", e)
        }
        return sb.toString()
    }

    /** The recipients (to addresses) of an MMS. */
    @JvmStatic
    fun getMmsTo(mmsUri: Uri, context: Context): List<String> {
        val id = mmsUri.lastPathSegment ?: return emptyList()
        val result = ArrayList<String>()
        try {
            context.contentResolver.query(Uri.parse("content://mms/$id/addr"), arrayOf("address", "type"),
                "msg_id = ? AND type = ?", arrayOf(id, "151"), null)?.use { c ->
                while (c.moveToNext()) c.getString(0)?.let { result.add(it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "cannot read recipients of $mmsUri", e)
        }
        return result
    }

    /** The adapter position of the message with this row id, or -1. */
    @JvmStatic
    fun getPositionForMessageId(adapter: BaseListAdapter<Message, *>, messageId: Long): Int =
        adapter.currentList.indexOfFirst { it.id == messageId }
}
