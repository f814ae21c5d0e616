/*
 * Turns a thread's stored messages, fetched with a count of 30 and sorted oldest first, into chat
 * turns: outgoing messages become "assistant", incoming ones "user".
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage
import com.zenrilor.messaging.database.DataSource

internal class MeiRequestContextMessages(
    private val appContext: Context,
    private val threadId: Long,
) : () -> List<MASmartComposeMessage> {
    override fun invoke(): List<MASmartComposeMessage> {
        return DataSource.getMessages(appContext, threadId, 30)
            .sortedBy { it.timestamp }
            .mapNotNull { msg ->
                val text = msg.data?.trim().orEmpty()
                // Null or whitespace-only bodies are dropped rather than sent as empty turns.
                if (text.isEmpty()) return@mapNotNull null
                MASmartComposeMessage(
                    if (msg.isOutgoingMessage) "assistant" else "user",
                    text,
                )
            }
    }
}
