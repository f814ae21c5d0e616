/*
 * Marks a message read after looking it up by text. It reads a message's body from the content
 * provider at the given uri and strips the send-settings signature and a fixed suffix so the text
 * matches what the app stored. It then finds that message by text search in the app database and
 * marks it read. It also marks earlier messages of the same conversation read and posts a sticky
 * event so the message list refreshes. Any exception is caught and printed, so callers never see a
 * failure.
 */
package com.zenrilor.messaging.receiver

import android.content.Context
import android.net.Uri

import com.klinker.android.send_message.Utils
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource

import org.greenrobot.eventbus.EventBus

object ReadReceiptMarker {

    @JvmStatic
    fun markMessageRead(context: Context, uri: Uri) {
        try {
            // A null cursor ends the call with nothing changed; this cursor is closed before the
            // search starts.
            val cursor = SmsMmsUtils.getSmsMessage(context, uri, null) ?: return
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }

            val msgText = cursor.getString(cursor.getColumnIndex("body"))
            cursor.close()

            val sendSettings = Utils.getDefaultSendSettings(context)
            // Order matters: "Hi\nSig [Data Messaging]" loses "\nSig" first, giving "Hi [Data
            // Messaging]", then the suffix, leaving "Hi"; replace removes every occurrence, not
            // just a trailing one.
            var cleaned = msgText
            if (!sendSettings.signature.isNullOrEmpty()) {
                cleaned = cleaned.replace("\n${sendSettings.signature}", "")
            }
            cleaned = cleaned.removeSuffix(" [Data Messaging]")

            val searchCursor = DataSource.searchMessages(context, cleaned) ?: return
            // Only the first search hit is used, and column 0 is taken as its id, so identical
            // bodies resolve to whichever row comes first.
            if (searchCursor.moveToFirst()) {
                val dataSourceID = searchCursor.getLong(0)
                DataSource.updateMessageTypeRead(context, dataSourceID)

                // Mark earlier messages in this conversation as read as well
                val conversationId = searchCursor.getLong(searchCursor.getColumnIndex("conversation_id"))
                val readMessageTimestamp = searchCursor.getLong(
                        searchCursor.getColumnIndex("timestamp"))
                markEarlierAsRead(context, conversationId, readMessageTimestamp)

                // Posted sticky so a subscriber that registers later still receives the latest
                // update.
                EventBus.getDefault().postSticky(
                        UpdateMessageListEvent(conversationId, null, 16))
            }
            searchCursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun markEarlierAsRead(context: Context, conversationId: Long, readTimestamp: Long) {
        try {
            // Load recent messages that might need status updates
            val messages = DataSource.getMessages(context, conversationId, 30)
            for (msg in messages) {
                // The bound is inclusive, so the message just marked matches again if its type is
                // 1 or 4.
                if (msg.timestamp <= readTimestamp &&
                        (msg.type == 1 || msg.type == 4)) {
                    DataSource.updateMessageTypeRead(context, msg.id)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
