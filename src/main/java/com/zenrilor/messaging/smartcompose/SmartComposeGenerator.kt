/*
 * Builds a suggested reply for a conversation thread by sending its recent history to a draft use
 * case on an IO coroutine and reporting through a callback. Each call to generate loads up to 40
 * messages and anchors on the newest one. It goes on only if that message is incoming, then turns
 * the history into a role-tagged transcript and requests a draft. Before returning the draft, it
 * checks the thread's newest message again and discards drafts that have gone stale. Every path
 * ends in onResult, with null meaning no suggestion. The callback runs on an IO thread, so UI
 * callers must switch threads themselves.
 */
package com.zenrilor.messaging.smartcompose

import android.content.Context
import android.util.Log
import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage
import com.zenrilor.domain.models.smartcompose.MASmartComposeRequest
import com.zenrilor.domain.usecases.smartcompose.GetSmartComposeDraftUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmartComposeGenerator(
    private val appContext: Context,
    private val getSmartComposeDraftUseCase: GetSmartComposeDraftUseCase
) {

    companion object {
        private const val TAG = "SmartComposeGenerator"
    }

    /**
     * SupervisorJob keeps one failed generation from cancelling others that are running in the
     * same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun generate(
        threadId: Long,
        contactHash: String,
        source: SmartComposeSource,
        onResult: (SmartComposeSuggestion?) -> Unit
    ) {
        scope.launch {
            try {
                // Sorting ascending by timestamp makes lastOrNull the newest message, whatever
                // order DataSource returns.
                val messages = DataSource.getMessages(appContext, threadId, 40).sortedBy { it.timestamp }
                val anchor = messages.lastOrNull()
                if (anchor == null) {
                    onResult(null)
                    return@launch
                }

                // No suggestion is made when the last message was sent by the user, because there
                // is nothing left to reply to.
                if (anchor.isOutgoingMessage) {
                    onResult(null)
                    return@launch
                }

                val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID) ?: ""
                // Outgoing messages become "assistant" and incoming ones "user". Null or blank
                // bodies are dropped, so 40 messages with 3 blank ones give 37 entries.
                val transcript = messages.mapNotNull { message ->
                    val text = message.data?.trim().orEmpty()
                    if (text.isEmpty()) {
                        null
                    } else {
                        MASmartComposeMessage(
                            role = if (message.isOutgoingMessage) "assistant" else "user",
                            content = text
                        )
                    }
                }

                val request = MASmartComposeRequest(
                    messages = transcript,
                    userHash = hashedUserId,
                    contactHash = contactHash,
                    source = "smart_compose",
                )
                // A null response and a blank draft both end as a null result.
                val draft = getSmartComposeDraftUseCase(request)?.draft?.trim().orEmpty()
                if (draft.isEmpty()) {
                    onResult(null)
                    return@launch
                }

                // Drop the draft if a newer message arrived while it was being generated
                val latest = DataSource.getMessages(appContext, threadId, 1).lastOrNull()
                // Any mismatch, including an empty re-read where latest is null, discards the
                // draft.
                if (latest?.id != anchor.id) {
                    Log.d(TAG, "generate: anchor stale for thread=$threadId, discarding result")
                    onResult(null)
                    return@launch
                }

                // The caller's source is passed through here, while the request above always uses
                // the fixed source "smart_compose".
                onResult(
                    SmartComposeSuggestion(
                        text = draft,
                        anchorMessageId = anchor.id,
                        anchorTimestamp = anchor.timestamp,
                        source = source,
                        generatedAt = System.currentTimeMillis(),
                        contactHash = contactHash
                    )
                )
            } catch (e: Exception) {
                // Any exception from DataSource or the use case is logged and reported as no
                // suggestion.
                Log.w(TAG, "generate failed for thread=$threadId: ${e.message}")
                onResult(null)
            }
        }
    }
}
