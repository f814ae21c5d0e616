/*
 * Reacts to the result of an outgoing MMS send by updating the platform MMS store and, once the
 * app's own database is synced, the matching app rows. onMessageStatusUpdated handles the PDU
 * named by the content_uri extra. On success it marks the PDU sent. On a listed failure code it
 * moves the PDU to the outbox and records the error, falling back to the failed box. It then calls
 * updateMessageStatus, deletes the sent file and vibrates briefly. updateMessageStatus reads the
 * PDU's date in seconds and its parts, compares each supported part against the ten latest app MMS
 * rows, and posts one sticky UpdateMessageListEvent per affected conversation.
 */
package com.zenrilor.messaging.receiver

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Telephony
import android.util.Log
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.util_alt.SqliteWrapper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.utils.DateFormatter
import java.io.File
import org.greenrobot.eventbus.EventBus

class MmsSentReceiver : com.klinker.android.send_message.MmsSentReceiver() {

    /**
     * Runs the superclass update on a freshly started thread, so this call returns before that
     * work finishes, and nothing here orders it against onMessageStatusUpdated.
     */
    override fun updateInInternalDatabase(context: Context, intent: Intent, receiverResultCode: Int) {
        Thread(Runnable {
            super.updateInInternalDatabase(context, intent, receiverResultCode)
        }).start()
    }

    override fun onMessageStatusUpdated(context: Context, intent: Intent, receiverResultCode: Int) {
        Log.v(TAG, "MMS has finished sending, marking it as so in the database")

        // Without a content_uri extra, both database updates are skipped, but the file cleanup and
        // vibration below still run.
        val messageUriString = intent.getStringExtra("content_uri")

        if (!messageUriString.isNullOrEmpty()) {
            val messageUri = Uri.parse(messageUriString)

            Log.v(TAG, messageUri.toString())

            val values = ContentValues()
            // Result codes outside both arms leave the platform store untouched, and values stays
            // unused.
            when (receiverResultCode) {
                Activity.RESULT_OK -> {
                    values.put(Telephony.Mms.READ, 1)
                    values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_SENT)
                    SqliteWrapper.update(context, context.contentResolver, messageUri, values, null, null)

                    Log.v(TAG, "onMessageStatusUpdated RESULT_OK")
                }

                // These codes are exactly the set that getTypeFromResultCode maps to 3, so the
                // platform store and the app rows agree on what counts as a failure.
                112, 10, 11, in 1..8, in 14..19, in 102..104 -> {
                    try {
                        // move the message to the outbox and record the error code
                        val persister = PduPersister.getPduPersister(context)

                        persister.move(messageUri, Telephony.Mms.Outbox.CONTENT_URI)
                        persister.release()

                        val updateValues = ContentValues()
                        updateValues.put("err_type", receiverResultCode)

                        SqliteWrapper.update(context, context.contentResolver, Telephony.MmsSms.PendingMessages.CONTENT_URI, updateValues, "msg_id=" + messageUri.lastPathSegment, null)

                        Log.v(TAG, "onMessageStatusUpdated error: $receiverResultCode")
                    } catch (e: MmsException) {
                        Log.e(TAG, "Failed to move message to outbox and mark as error: $messageUri", e)
                        Log.i(TAG, "Marking error with message box instead")

                        values.put(Telephony.Mms.READ, 1)
                        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_FAILED)

                        SqliteWrapper.update(context, context.contentResolver, messageUri, values, null, null)
                    }
                }
            }

            // App rows are only updated when the IS_DATABASE_SYNCED preference is true; otherwise
            // only the platform store changes.
            val isDatabaseSynced = CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)

            if (isDatabaseSynced) {
                updateMessageStatus(context, messageUri, receiverResultCode)
            }
        }

        // A missing file_path extra becomes an empty path, and the boolean returned by delete is
        // ignored.
        val path = intent.getStringExtra("file_path") ?: ""
        Log.v(TAG, path)

        val sent = File(path)
        sent.delete()

        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // API 26 and later use a 100 ms one-shot effect at amplitude 100; older releases use
            // the millisecond-only overload.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(100, 100))
            } else {
                v.vibrate(100)
            }
        } catch (e: NullPointerException) {
            Log.w(TAG, "Failed to get vibrator service")
        }
    }

    /**
     * Propagates a send result to the app's rows for one platform MMS, identified by the last
     * segment of messageUri.
     */
    private fun updateMessageStatus(context: Context, messageUri: Uri, receiverResultCode: Int) {
        val messageId = messageUri.lastPathSegment
        val mmsQuery = Uri.parse("content://mms/")

        var selection = "_id = $messageId"

        val cursor = context.contentResolver.query(mmsQuery, arrayOf("date"), selection, null, null)

        var timestamp: String? = null

        // If several rows come back, the last one's date wins. With no row, timestamp stays null
        // and no time-window comparison can succeed, so only the one-hour rule below can change
        // rows.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                timestamp = cursor.getString(0)
                Log.v(TAG, "query timestamp: $timestamp")
            } while (cursor.moveToNext())
        }

        // type is 1 for success or unrecognised codes and 3 for the failure codes.
        val type = getTypeFromResultCode(receiverResultCode)

        val partQuery = Uri.parse("content://mms/part")
        selection = "mid=?"
        val selectionArgs = arrayOf(messageId.toString())

        val partCursor = context.contentResolver.query(partQuery, arrayOf("_id", "ct", "_data", "text"), selection, selectionArgs, null)

        if (partCursor != null && partCursor.moveToFirst()) {
            do {
                val id = partCursor.getString(0)
                val mimeType = partCursor.getString(1)

                // Null or unsupported MIME types skip the part entirely, including the
                // stale-message sweep.
                if (mimeType != null && MimeType.isSupported(mimeType)) {
                    if (mimeType == MimeType.TEXT_PLAIN) {
                        // A non-null _data column means the text is read through
                        // SmsMmsUtils.getMmsText using the part id, instead of from the inline
                        // text column.
                        val hasFile = partCursor.getString(2) != null
                        var text: String? = if (hasFile) {
                            // read the text from the part's file
                            SmsMmsUtils.getMmsText(id!!, context)
                        } else {
                            // read the text directly inline
                            partCursor.getString(3)
                        }

                        text = text ?: ""
                        text = text.trim { it <= ' ' }

                        // Blank text parts update nothing and also skip the sweep.
                        if (text.isNotEmpty()) {
                            text = if (SmsHelper.isDataMessage(text)) text.replace("[Data Messaging]", "") else text

                            var threadsAffected: LinkedHashSet<Long> = LinkedHashSet()
                            // Only the ten most recent MMS rows are considered, so an older
                            // sending row is never matched here.
                            val messages = DataSource.getNumberOfMMSMessages(context, 10)

                            for (it in messages) {
                                // The window is half-open in seconds. With a PDU date of 1000, a
                                // row stamped 1004999 ms gives 1004 and matches, while 1005000 ms
                                // gives 1005 and does not.
                                val messageTimeRange = if (timestamp != null) {
                                    val messageTime = timestamp!!.toLong()
                                    (messageTime - 5 until messageTime + 5).contains(it.timestamp / 1000)
                                } else {
                                    false
                                }

                                // type 2 = sending, 3 = failed
                                if (it.type == 2 && messageTimeRange && mimeType == it.mimeType) {
                                    // look for messages with this body and timestamp, and update their type
                                    val body = it.data?.trim { c -> c <= ' ' }
                                    if (text!!.trim { c -> c <= ' ' } == body) {
                                        // The result code is stored as the error only when the new
                                        // type is 3; a success passes null.
                                        DataSource.updateMessageType(context, it.id, type, if (type == 3) receiverResultCode else null)

                                        threadsAffected.add(it.conversationId)
                                        // A matched row skips the age check below, so it is not
                                        // re-marked as failed in the same pass.
                                        continue
                                    }
                                }
                                // Any other row still at type 2 that is at least 3,600,000 ms old
                                // is marked 3 with error code 1, regardless of the current send.
                                if (it.type == 2 && DateFormatter.now() - it.timestamp >= (60 * 60 * 1000)) {
                                    // if the message is over 1 hour old, mark it as failed
                                    DataSource.updateMessageType(context, it.id, 3, 1)
                                }
                            }

                            // The LinkedHashSet ensures at most one sticky event per conversation
                            // for this part, posted in first-match order.
                            for (conversationId in threadsAffected) {
                                EventBus.getDefault()
                                    .postSticky(UpdateMessageListEvent(conversationId, null))
                            }
                        }

                        // text part handled, move on to the next part
                        continue
                    }

                    // Non-text parts match on type, MIME type and time window only, with no body
                    // comparison. Every sending row of the same MIME type in the window is
                    // therefore updated.
                    var threadsAffected: LinkedHashSet<Long> = LinkedHashSet()
                    val messages = DataSource.getNumberOfMMSMessages(context, 10)

                    for (it in messages) {
                        val messageTimeRange = if (timestamp != null) {
                            val messageTime = timestamp!!.toLong()
                            (messageTime - 5 until messageTime + 5).contains(it.timestamp / 1000)
                        } else {
                            false
                        }

                        Log.v(TAG, "message is in time: $messageTimeRange")

                        if (it.type == 2 && messageTimeRange && mimeType == it.mimeType) {
                            // look for messages with this mime type and timestamp, and update their type
                            DataSource.updateMessageType(context, it.id, type, if (type == 3) receiverResultCode else null)

                            threadsAffected.add(it.conversationId)
                        } else if (it.type == 2 && DateFormatter.now() - it.timestamp >= (60 * 60 * 1000)) {
                            // if the message is over 1 hour old, mark it as failed
                            DataSource.updateMessageType(context, it.id, 3, 1)
                        }
                    }

                    for (conversationId in threadsAffected) {
                        EventBus.getDefault()
                            .postSticky(UpdateMessageListEvent(conversationId, null))
                    }
                }
            } while (partCursor.moveToNext())
        }

        // Both cursors are closed only after every part is processed, so the date cursor stays
        // open throughout.
        partCursor?.closeSilent()
        cursor?.closeSilent()
    }

    // 1 = sent, 3 = failed
    private fun getTypeFromResultCode(resultCode: Int): Int {
        // Success and any unlisted code give 1, and the listed codes give 3. For example, 104
        // falls in 102..104 and yields 3, while 9 yields 1.
        return when (resultCode) {
            Activity.RESULT_OK -> 1
            112, 10, 11, in 1..8, in 14..19, in 102..104 -> 3
            else -> 1
        }
    }

    companion object {

        private const val TAG = "MmsSentReceiver"
    }

}
