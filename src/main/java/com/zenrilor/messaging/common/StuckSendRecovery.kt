package com.zenrilor.messaging.common

import android.content.Context
import android.util.Log
import com.zenrilor.messaging.autopilot.AutopilotHelper
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType

/**
 * Per-conversation recovery for outgoing messages left in the sending state.
 * - <2 min: not touched (likely an active send in progress).
 * - [2 min, 12 h]: retry plain-text sends by deleting the stuck row and re-queueing via
 *   AutopilotHelper.sendReply.
 * - >12 h, or any non-text MIME / empty body: mark failed so it stops spinning.
 */
object StuckSendRecovery {

    @JvmStatic
    fun recoverForConversation(context: Context, conversationId: Long) {
        // Non-positive ids are ignored before any thread is started.
        if (conversationId <= 0) return
        // Database reads and writes run on a background thread, so callers return immediately.
        Thread { synchronized(StuckSendRecovery) {
            try {
                val stuck = DataSource.getSendingMessagesForConversation(context, conversationId)
                if (stuck.isEmpty()) return@Thread
                val now = System.currentTimeMillis()
                for (msg in stuck) {
                    val age = now - msg.timestamp
                    // Messages younger than two minutes are left alone; for example, one sent 90 s
                    // ago is skipped as a possibly active send.
                    if (age < 2 * 60 * 1000L) continue
                    // stale attempts (>12h) and anything that is not a non-blank plain-text
                    // body are never auto-resent; they are marked failed (type 3) instead
                    if (age > 12 * 60 * 60 * 1000L ||
                            msg.mimeType != MimeType.TEXT_PLAIN ||
                            msg.data.isNullOrBlank()) {
                        DataSource.updateMessageType(
                            context, msg.id, 3)
                        Log.d(TAG, "marked stuck message failed id=${msg.id} conv=$conversationId age=${age}ms")
                        continue
                    }
                    // The blank check above guarantees data is non-null here, so the assertion
                    // cannot throw.
                    val body = msg.data!!
                    // The stuck row is removed first, so the re-queued send below leaves only one
                    // copy in the conversation.
                    DataSource.deleteMessage(context, msg.id)
                    AutopilotHelper.sendReply(context, conversationId, body)
                    Log.d(TAG, "retried stuck message id=${msg.id} conv=$conversationId age=${age}ms")
                }
            } catch (e: Exception) {
                // Any exception ends the pass for this conversation and is only logged.
                Log.e(TAG, "recoverForConversation failed: ${e.message}")
            }
        } }.apply { name = "StuckSendRecovery"; start() }
    }

    private const val TAG = "StuckSendRecovery"
}
