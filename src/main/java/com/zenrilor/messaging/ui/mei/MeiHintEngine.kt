package com.zenrilor.messaging.ui.mei

import android.content.Context
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.meicommand.MeiCommand
import com.zenrilor.messaging.ui.views.meicommand.MeiCommands

/**
 * Lightweight, fully local hint rule engine. Produces AT MOST one suggested
 * command for a chat, or none. Hints that react to the partner's message
 * (quote, schedule, write) are only offered while the newest message in the
 * thread is incoming. A hint can be muted per thread for a while.
 *
 * Reads and writes the per-conversation preferences synchronously.
 */
object MeiHintEngine {

    data class Hint(val command: MeiCommand, val label: String)

    // Price mentions: currency symbol followed by a number, or price questions.
    private val PRICE_RE = Regex(
        "[\$€£]\\s?\\d|cu[aá]nto (cuesta|sale|vale|es)|precio|me haces precio|cotiza|how much|price",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Day names and "tomorrow" count as time mentions, so any weekday in the text suggests
     * scheduling.
     */
    private val TIME_RE = Regex(
        "a las \\d|cu[aá]ndo|mañana|nos vemos|quedamos|reunámonos|meet|when|tomorrow|lunes|martes|mi[eé]rcoles|jueves|viernes|s[aá]bado|domingo",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Evaluation priority (first match wins):
     *   muted → null; no incoming message or its text blank → null;
     *   last message incoming with price pattern → quote; last message
     *   incoming with time pattern → schedule; >= 40 messages → summarize;
     *   last message incoming with '?' → write; else null.
     */
    fun evaluate(context: Context, threadId: Long, history: List<Message>): Hint? {
        val prefs = ConversationPrefsHelper(context, threadId)
        val now = System.currentTimeMillis()
        /**
         * A missing or unparsable value reads as 0, which never mutes.
         */
        val muteUntil = prefs.getString("mei_hint_mute_until", "0")
            ?.toLongOrNull() ?: 0L
        if (now < muteUntil) return null

        // Whether the newest message in the thread came from the partner.
        val lastHasIncoming = history.lastOrNull()?.let { !it.isOutgoingMessage() } == true

        val lastIncoming = history.lastOrNull { !it.isOutgoingMessage() } ?: return null
        val text = lastIncoming.data?.trim().orEmpty()
        if (text.isEmpty()) return null

        /**
         * Order matters: a price question like "¿cuánto cuesta?" also contains '?', so quote must
         * be tested before write.
         */
        val commandId: String = when {
            lastHasIncoming && PRICE_RE.containsMatchIn(text) -> "quote"
            lastHasIncoming && TIME_RE.containsMatchIn(text) -> "schedule"
            // Summarize is the only hint offered when the partner's message is not the newest one.
            history.size >= 40 -> "summarize"
            lastHasIncoming && text.contains('?') -> "write"
            else -> return null
        }

        /**
         * Throws if no command in MeiCommands.ALL has one of these ids.
         */
        val command = MeiCommands.ALL.first { it.id == commandId }
        return Hint(command, context.getString(command.label))
    }

    fun mute(context: Context, threadId: Long, explicitDismiss: Boolean) {
        // An explicit dismiss mutes for 7 days, anything else for 1; e.g. 7 * 86,400,000 ms =
        // 604,800,000 ms.
        val days = if (explicitDismiss) 7L else 1L
        ConversationPrefsHelper(context, threadId).putString(
            "mei_hint_mute_until",
            (System.currentTimeMillis() + days * 86_400_000L).toString(),
        )
    }
}
