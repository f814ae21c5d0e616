/*
 * Holds the fixed list of commands and matches typed text against their keywords. filter keeps the
 * list's order, so results come out in chip order, and it returns an empty list when nothing
 * matches. ALL is exposed as a field and filter as a static method, so Java code can reach them
 * without going through the object instance.
 */
package com.zenrilor.messaging.ui.views.meicommand

import com.zenrilor.R
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily

/** The "@mei" commands, in chip order (the first is highlighted). */
object MeiCommands {

    @JvmField
    val ALL: List<MeiCommand> = listOf(
        MeiCommand("write", R.string.mei_cmd_write, R.drawable.ic_mode_edit_black_24dp,
            R.string.mei_cmd_write_guide, MAMeiCommandFamily.DRAFT, listOf("write", "reply", "answer", "draft")),
        MeiCommand("quote", R.string.mei_cmd_quote, R.drawable.ic_coin_01,
            R.string.mei_cmd_quote_guide, MAMeiCommandFamily.DRAFT, listOf("quote", "price", "cost")),
        MeiCommand("schedule", R.string.mei_cmd_schedule, R.drawable.ic_clock,
            R.string.mei_cmd_schedule_guide, MAMeiCommandFamily.CALENDAR, listOf("schedule", "meet", "calendar", "event")),
        MeiCommand("remind", R.string.mei_cmd_remind, R.drawable.ic_notifications,
            R.string.mei_cmd_remind_guide, MAMeiCommandFamily.REMINDER, listOf("remind", "reminder")),
        MeiCommand("summarize", R.string.mei_cmd_summarize, R.drawable.ic_message_details,
            R.string.mei_cmd_summarize_guide, MAMeiCommandFamily.THINK, listOf("summarize", "summary")),
        MeiCommand("ask", R.string.mei_cmd_ask, R.drawable.ic_chat,
            R.string.mei_cmd_ask_guide, MAMeiCommandFamily.THINK, listOf("what", "when", "who", "did", "ask")),
        MeiCommand("remember", R.string.mei_cmd_remember, R.drawable.ic_pinned,
            R.string.mei_cmd_remember_guide, MAMeiCommandFamily.TEACH, listOf("remember", "note", "teach")),
        MeiCommand("autopilot", R.string.mei_cmd_autopilot, R.drawable.ic_smart_sparkle,
            R.string.mei_cmd_autopilot_guide, MAMeiCommandFamily.DIRECT, listOf("autopilot", "set", "turn"))
    )

    /**
     * The commands that fit a typed request: all of them while nothing is typed, else those with a
     * keyword that the request's first word begins, or that the request contains.
     */
    @JvmStatic
    fun filter(request: String): List<MeiCommand> {
        // lowercase() uses the invariant locale, so matching does not change with the phone's
        // language.
        val q = request.trim().lowercase()
        if (q.isEmpty()) return ALL
        // Only a space ends the first word; if there is no space, the whole request is the first
        // word.
        val first = q.substringBefore(' ')
        // Keywords match by prefix while a word is being typed and by substring otherwise: "rem"
        // brings up remind and remember, and "reset" brings up autopilot because it contains
        // "set".
        return ALL.filter { c -> c.keywords.any { it.startsWith(first) || q.contains(it) } }
    }
}
