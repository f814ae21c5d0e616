/*
 * Shows a chat-style history of command entries in a RecyclerView, picking one of three row
 * layouts for each entry: a user bubble, a pending placeholder or a result card. ListAdapter diffs
 * each submitted list by id and by equality, so only rows that changed are rebound. The card
 * holder first resets every optional view, then draws either an error state or a layout chosen by
 * entry.family, entry.status and an optional JSON payload. Card buttons do no work themselves;
 * they pass the entry id or a start string to the constructor callbacks, and the adapter's owner
 * does the work. Colors are read from ThemeManager on every bind, so a rebind picks up the current
 * theme.
 */
package com.zenrilor.messaging.ui.mei

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.mei.history.MeiCommandEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The callbacks are captured in click listeners during bind, so they run only when the user taps a
 * card button. onViewCalendar gets the payload's startIso rather than an id, and that value is an
 * empty string when the payload or key is missing.
 */
class MeiPanelHistoryAdapter(
    private val onUseDraft: (id: Long, text: String) -> Unit,
    private val onRetry: (id: Long) -> Unit,
    private val onCancelReminder: (id: Long) -> Unit,
    private val onConfirmCalendar: (id: Long) -> Unit,
    private val onViewCalendar: (startIso: String) -> Unit,
    private val onConfirmCalendarManage: (id: Long) -> Unit
) : ListAdapter<MeiCommandEntry, RecyclerView.ViewHolder>(DIFF) {

    /**
     * These view type codes only link getItemViewType to onCreateViewHolder, so they just need to
     * be distinct.
     */
    private companion object {
        const val VIEW_USER = 0
        const val VIEW_THINKING = 1
        const val VIEW_CARD = 2

        private val DIFF = object : DiffUtil.ItemCallback<MeiCommandEntry>() {
            // Rows with the same id count as the same item. When equality then fails, the row is
            // rebound in place instead of being removed and inserted again.
            override fun areItemsTheSame(old: MeiCommandEntry, new: MeiCommandEntry) = old.id == new.id
            override fun areContentsTheSame(old: MeiCommandEntry, new: MeiCommandEntry) = old == new
        }
    }

    /**
     * The checks run in order, so role "user" wins over status. A user entry with status "pending"
     * still gets the bubble. A pending entry with any other role gets the placeholder, and
     * everything else, including unknown statuses, gets a card.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when {
            item.role == "user" -> VIEW_USER
            item.status == "pending" -> VIEW_THINKING
            else -> VIEW_CARD
        }
    }

    /**
     * Any view type not listed falls through to the card layout, matching the else branch in
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_USER -> UserVH(inflater.inflate(R.layout.item_mei_panel_user, parent, false))
            VIEW_THINKING -> ThinkingVH(inflater.inflate(R.layout.item_mei_panel_thinking, parent, false))
            else -> CardVH(inflater.inflate(R.layout.item_mei_panel_card, parent, false))
        }
    }

    /**
     * The holder's runtime type picks the bind. The placeholder ignores the item because its text
     * comes from the layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserVH -> holder.bind(getItem(position))
            is ThinkingVH -> holder.bind()
            is CardVH -> holder.bind(getItem(position), onUseDraft, onRetry, onCancelReminder, onConfirmCalendar, onViewCalendar, onConfirmCalendarManage)
        }
    }

    private class UserVH(view: View) : RecyclerView.ViewHolder(view) {
        private val bubble = view.findViewById<TextView>(R.id.user_bubble)

        /**
         * A new rounded background is built on every bind so a theme color change shows up on
         * recycled rows. The 16 is in dp: at density 2.0 the radius becomes 32 px.
         */
        fun bind(entry: MeiCommandEntry) {
            bubble.text = entry.text
            bubble.setTextColor(ThemeManager.getTextOnColorPrimary())
            val radius = 16f * bubble.resources.displayMetrics.density
            val d = GradientDrawable().apply {
                cornerRadius = radius
                setColor(ThemeManager.getColor())
            }
            bubble.background = d
        }
    }

    private class ThinkingVH(view: View) : RecyclerView.ViewHolder(view) {
        private val text = view.findViewById<TextView>(R.id.thinking_text)

        /**
         * Only the text color is themed here. The placeholder's content never depends on the
         * entry.
         */
        fun bind() {
            text.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        }
    }

    /**
     * One holder type serves every family and status, and RecyclerView reuses holders across
     * entries. That is why bind must undo whatever an earlier entry set.
     */
    private class CardVH(view: View) : RecyclerView.ViewHolder(view) {
        private val root = view.findViewById<View>(R.id.card_root)
        private val label = view.findViewById<TextView>(R.id.card_label)
        private val titleRow = view.findViewById<View>(R.id.card_title_row)
        private val icon = view.findViewById<TextView>(R.id.card_icon)
        private val title = view.findViewById<TextView>(R.id.card_title)
        private val subtitle = view.findViewById<TextView>(R.id.card_subtitle)
        private val body = view.findViewById<TextView>(R.id.card_body)
        private val action = view.findViewById<TextView>(R.id.card_action)

        fun bind(
            entry: MeiCommandEntry,
            onUseDraft: (Long, String) -> Unit,
            onRetry: (Long) -> Unit,
            onCancelReminder: (Long) -> Unit,
            onConfirmCalendar: (Long) -> Unit,
            onViewCalendar: (String) -> Unit,
            onConfirmCalendarManage: (Long) -> Unit
        ) {
            // These values are read once per bind and shared by the background, the buttons and
            // the local button helpers in the calendar branch.
            val ctx = itemView.context
            val accent = ThemeManager.getColor()
            val density = itemView.resources.displayMetrics.density

            // Every optional view starts hidden, and each branch below turns on only what it
            // needs. Without this, a recycled holder could keep a body or button from a different
            // entry.
            label.visibility = View.GONE
            titleRow.visibility = View.GONE
            subtitle.visibility = View.GONE
            body.visibility = View.GONE
            action.visibility = View.GONE
            // The stale listener is cleared so a tap on a reused card cannot call, for example,
            // onRetry with the id of an entry that is no longer shown.
            action.setOnClickListener(null)
            // A canceled reminder or calendar card dims its title to 0.5 or 0.6, so alpha is reset
            // here before the next entry draws.
            title.alpha = 1f
            subtitle.alpha = 1f

            title.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            subtitle.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            body.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

            // The card fill is the secondary text color at alpha 20 of 255, about 8 percent, so it
            // follows the theme without a separate color.
            root.background = GradientDrawable().apply {
                cornerRadius = 14f * density
                setColor(
                    ColorUtils.setAlphaComponent(
                        ThemeManager.getTextOnBackgroundSecondary(),
                        20
                    )
                )
                // Only drafts get an accent outline. The width of 1.5 dp is truncated to whole
                // pixels: at density 3.0, 4.5 becomes 4 px.
                if (entry.family == "draft") {
                    setStroke((1.5f * density).toInt(), accent)
                }
            }

            // A payload that fails to parse is treated as absent.
            val payload = entry.payloadJson
                ?.let { runCatching { JSONObject(it) }.getOrNull() }

            // Errors are checked before the family, so an error entry of any family shows only the
            // message. Both error statuses show body text, but only the generic one offers Retry.
            // The early return skips all family rendering.
            if (entry.status == "error" || entry.status == "error_rate_limited") {
                body.visibility = View.VISIBLE
                body.text = ctx.getString(
                    if (entry.status == "error_rate_limited")
                        R.string.mei_error_rate_limited
                    else
                        R.string.mei_error_generic
                )
                if (entry.status != "error_rate_limited") {
                    action.visibility = View.VISIBLE
                    action.text = ctx.getString(R.string.mei_retry)
                    action.setTextColor(accent)
                    action.background = GradientDrawable().apply {
                        cornerRadius = 20f * density
                        setColor(Color.TRANSPARENT)
                        setStroke((1.5f * density).toInt(), accent)
                    }
                    action.setOnClickListener { onRetry(entry.id) }
                }
                return
            }

            // Each branch fills its own subset of the views that were reset above. Families not
            // named here fall to the last branch and show the raw entry text.
            when (entry.family) {
                "draft" -> {
                    // A draft card shows the suggested text with a filled accent button. The
                    // button passes the id and the text to onUseDraft.
                    label.visibility = View.VISIBLE
                    label.text = ctx.getString(R.string.mei_panel_draft_label)
                    label.setTextColor(accent)
                    body.visibility = View.VISIBLE
                    body.text = entry.text
                    action.visibility = View.VISIBLE
                    action.text = ctx.getString(R.string.mei_panel_use_in_chat)
                    action.setTextColor(ThemeManager.getTextOnColorPrimary())
                    action.background = GradientDrawable().apply {
                        cornerRadius = 22f * density
                        setColor(accent)
                    }
                    action.setOnClickListener { onUseDraft(entry.id, entry.text) }
                }
                "direct" -> {
                    titleRow.visibility = View.VISIBLE
                    // A missing payload or a missing "applied" object leaves lines empty, which
                    // shows the nothing-applied title. optString gives "" for a missing key, so
                    // the blank checks skip absent fields.
                    val applied = payload?.optJSONObject("applied")
                    val lines = mutableListOf<String>()
                    if (applied != null) {
                        // Each present field adds one formatted line in this fixed order, which
                        // also decides which line becomes the title.
                        applied.optString("min_price").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_min_price, it))
                        }
                        applied.optString("max_price").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_max_price, it))
                        }
                        applied.optString("item").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_item, it))
                        }
                        applied.optString("caps_on").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_caps_on, it))
                        }
                        applied.optString("caps_off").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_caps_off, it))
                        }
                        applied.optString("tone").takeIf { it.isNotBlank() }?.let {
                            lines.add(ctx.getString(R.string.mei_applied_tone, it))
                        }
                        // Only the presence of the key is checked here. optString turns a JSON
                        // boolean true or the string "true" into "true", which gives the on text,
                        // and any other value gives the off text.
                        if (applied.has("enable")) {
                            lines.add(
                                ctx.getString(
                                    if (applied.optString("enable") == "true") R.string.mei_applied_enable_on
                                    else R.string.mei_applied_enable_off
                                )
                            )
                        }
                    }
                    // The first applied line becomes the title and the rest are joined into the
                    // body. For example, min_price and tone give a min-price title and one tone
                    // line in the body.
                    if (lines.isEmpty()) {
                        icon.text = "ℹ️"
                        title.text = ctx.getString(R.string.mei_direct_nothing_applied)
                    } else {
                        icon.text = "✅"
                        title.text = lines.first()
                        if (lines.size > 1) {
                            body.visibility = View.VISIBLE
                            body.text = lines.drop(1).joinToString("\n")
                        }
                        // The contact subtitle is shown only when something was applied and the
                        // payload names a non-blank contact.
                        payload?.optString("contact_name")?.takeIf { it.isNotBlank() }?.let { contact ->
                            subtitle.visibility = View.VISIBLE
                            subtitle.text = ctx.getString(R.string.mei_direct_only_here, contact)
                        }
                    }
                }
                "teach" -> {
                    titleRow.visibility = View.VISIBLE
                    icon.text = "🔖"
                    title.text = ctx.getString(R.string.mei_teach_saved_title)
                    subtitle.visibility = View.VISIBLE
                    subtitle.text = ctx.getString(R.string.mei_teach_saved_sub, entry.text)
                }
                "reminder" -> {
                    titleRow.visibility = View.VISIBLE
                    // With no payload the reminder counts as not canceled, its time defaults to 0
                    // and hasTime defaults to true, so the date and time pattern is used.
                    val isCanceled = payload?.optString("status") == "canceled"
                    val remindAtMillis = payload?.optLong("remindAtMillis", 0L) ?: 0L
                    val hasTime = payload?.optBoolean("hasTime", true) ?: true
                    icon.text = if (isCanceled) "🚫" else "⏰"
                    title.text = entry.text
                    subtitle.visibility = View.VISIBLE
                    subtitle.text = if (isCanceled) {
                        ctx.getString(R.string.mei_reminder_canceled)
                    } else {
                        ctx.getString(R.string.mei_reminder_scheduled_for, formatReminderWhen(remindAtMillis, hasTime))
                    }
                    // Canceled reminders are dimmed and have no button. Active ones get an
                    // outlined cancel button that passes the entry id.
                    if (isCanceled) {
                        title.alpha = 0.5f
                        subtitle.alpha = 0.7f
                    } else {
                        action.visibility = View.VISIBLE
                        action.text = ctx.getString(R.string.mei_reminder_cancel)
                        action.setTextColor(accent)
                        action.background = GradientDrawable().apply {
                            cornerRadius = 20f * density
                            setColor(Color.TRANSPARENT)
                            setStroke((1.5f * density).toInt(), accent)
                        }
                        action.setOnClickListener { onCancelReminder(entry.id) }
                    }
                }
                "calendar" -> {
                    titleRow.visibility = View.VISIBLE
                    // A null payload gives "proposed". A payload without a status gives "" from
                    // optString. Both reach the else branch, which offers Add.
                    val status = payload?.optString("status") ?: "proposed"
                    val startMillis = payload?.optLong("startMillis", 0L) ?: 0L
                    val startIso = payload?.optString("startIso") ?: ""
                    // A start of 0 or less gives an empty string, so the event lines below show no
                    // time.
                    val whenStr = if (startMillis > 0) formatReminderWhen(startMillis, true) else ""

                    // These two local helpers give the filled style for a primary action and the
                    // outlined style for a secondary one. Both capture action, ctx, accent and
                    // density from this bind.
                    fun fillBtn(textRes: Int, onClick: () -> Unit) {
                        action.visibility = View.VISIBLE
                        action.text = ctx.getString(textRes)
                        action.setTextColor(ThemeManager.getTextOnColorPrimary())
                        action.background = GradientDrawable().apply {
                            cornerRadius = 22f * density
                            setColor(accent)
                        }
                        action.setOnClickListener { onClick() }
                    }
                    fun strokeBtn(textRes: Int, onClick: () -> Unit) {
                        action.visibility = View.VISIBLE
                        action.text = ctx.getString(textRes)
                        action.setTextColor(accent)
                        action.background = GradientDrawable().apply {
                            cornerRadius = 20f * density
                            setColor(Color.TRANSPARENT)
                            setStroke((1.5f * density).toInt(), accent)
                        }
                        action.setOnClickListener { onClick() }
                    }
                    // The subtitle is shown by default for calendar cards. The ambiguous and none
                    // branches, and failed when there is no time, hide it again.
                    subtitle.visibility = View.VISIBLE
                    when (status) {
                        "confirm" -> {
                            title.text = entry.text
                            val act = payload?.optString("action")
                            // Any action other than "move", including a missing one, is treated as
                            // a delete confirmation. Both kinds confirm through
                            // onConfirmCalendarManage with the entry id.
                            if (act == "move") {
                                val newStart = payload?.optLong("newStartMillis", 0L) ?: 0L
                                icon.text = "📅"
                                subtitle.text = ctx.getString(
                                    R.string.mei_calendar_move_confirm,
                                    whenStr,
                                    if (newStart > 0) formatReminderWhen(newStart, true) else ""
                                )
                                fillBtn(R.string.mei_calendar_move_do) { onConfirmCalendarManage(entry.id) }
                            } else {
                                icon.text = "🗑️"
                                subtitle.text = ctx.getString(R.string.mei_calendar_cancel_confirm, whenStr)
                                fillBtn(R.string.mei_calendar_cancel_do) { onConfirmCalendarManage(entry.id) }
                            }
                        }
                        "moved" -> {
                            // The new start time is used when it is positive; otherwise the
                            // original start time is shown.
                            val newStart = payload?.optLong("newStartMillis", 0L) ?: 0L
                            icon.text = "✅"
                            title.text = ctx.getString(R.string.mei_calendar_moved)
                            subtitle.text = ctx.getString(
                                R.string.mei_calendar_event_line,
                                entry.text,
                                if (newStart > 0) formatReminderWhen(newStart, true) else whenStr
                            )
                        }
                        "canceled" -> {
                            icon.text = "🚫"
                            title.text = ctx.getString(R.string.mei_calendar_canceled)
                            subtitle.text = ctx.getString(R.string.mei_calendar_event_line, entry.text, whenStr)
                            title.alpha = 0.6f
                            subtitle.alpha = 0.7f
                        }
                        "ambiguous" -> {
                            icon.text = "ℹ️"
                            title.text = ctx.getString(R.string.mei_calendar_ambiguous)
                            subtitle.visibility = View.GONE
                            // Each match object becomes one bullet line, with a time added only
                            // when its start is positive. Non-object elements are skipped. For two
                            // matches the result is "• A · time" and "• B", separated by a
                            // newline.
                            val matches = payload?.optJSONArray("matches")
                            val lines = StringBuilder()
                            if (matches != null) {
                                for (i in 0 until matches.length()) {
                                    val m = matches.optJSONObject(i) ?: continue
                                    val ms = m.optLong("startMillis", 0L)
                                    lines.append("• ").append(m.optString("title"))
                                    if (ms > 0) lines.append(" · ").append(formatReminderWhen(ms, true))
                                    if (i < matches.length() - 1) lines.append("\n")
                                }
                            }
                            body.visibility = View.VISIBLE
                            body.text = lines.toString()
                        }
                        "failed" -> {
                            // A failed card shows the event line only when a start time was known.
                            icon.text = "⚠️"
                            title.text = ctx.getString(R.string.mei_calendar_failed)
                            if (whenStr.isNotEmpty()) {
                                subtitle.text = ctx.getString(R.string.mei_calendar_event_line, entry.text, whenStr)
                            } else subtitle.visibility = View.GONE
                        }
                        "none" -> {
                            icon.text = "ℹ️"
                            title.text = ctx.getString(R.string.mei_calendar_none)
                            subtitle.visibility = View.GONE
                        }
                        "added" -> {
                            // The View button sends startIso instead of the id, so the callback
                            // can open the calendar at that moment.
                            icon.text = "✅"
                            title.text = ctx.getString(R.string.mei_calendar_added_title)
                            subtitle.text = ctx.getString(R.string.mei_calendar_event_line, entry.text, whenStr)
                            strokeBtn(R.string.mei_calendar_view) { onViewCalendar(startIso) }
                        }
                        else -> {
                            icon.text = "📅"
                            title.text = entry.text
                            subtitle.text = whenStr
                            fillBtn(R.string.mei_calendar_add) { onConfirmCalendar(entry.id) }
                        }
                    }
                }
                "unsupported" -> {
                    // Unsupported entries reuse the nothing-applied message, without a title row
                    // or a button.
                    body.visibility = View.VISIBLE
                    body.text = ctx.getString(R.string.mei_direct_nothing_applied)
                }
                else -> {
                    body.visibility = View.VISIBLE
                    body.text = entry.text
                }
            }
        }

        /**
         * Formats in the device's default locale and time zone, for example "Mon 3 Mar · 14:05",
         * and drops the time part when hasTime is false. A new formatter is made on each call
         * because SimpleDateFormat is not thread-safe.
         */
        private fun formatReminderWhen(millis: Long, hasTime: Boolean): String {
            val pattern = if (hasTime) "EEE d MMM · HH:mm" else "EEE d MMM"
            return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
        }
    }
}
