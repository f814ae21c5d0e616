package com.zenrilor.messaging.ui.views.meicommand

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewStub
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.domain.models.meicommand.MAMeiCommandFamily
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.MAEmojiEditText

/**
 * Mediates the MEI Command mode inside a ComposeView — the @mei trigger and its
 * mention card, the protected @mei pill, the mode header with its commands band,
 * the ambient hint pill, and the hand-off of the request text on send.
 *
 * Contained state: the @mei trigger watcher (suppressWatcher / separator logic
 * / [mentionTokenRange]), [pillGuard], the active command + guide-prefix
 * tracking, the optional hint-pill callback, and every lazily-inflated MEI view
 * (mention card / hint pill / mode header / commands band).
 */
class MeiComposerController(
    private val composeView: ComposeViewBase,
    private val callbacks: Callbacks,
    private val contactName: String?,
) {
    /** Host-owned side effects of MEI mode. */
    interface Callbacks {
        /** Entered (`active`) or exited MEI mode. */
        fun onMeiModeChanged(active: Boolean)

        /** The user tapped send while in MEI mode; [commandHint] is the family of
         *  the picked command, if any. */
        fun onMeiSendRequested(requestText: String, commandHint: MAMeiCommandFamily?)
    }

    /** Why the ambient hint pill disappeared — engagement telemetry for the host. */
    enum class HintHide { USED, IGNORED, DISMISSED }

    private val editText: MAEmojiEditText? get() = composeView.messageEditText
    private val context: Context get() = composeView.context

    private var suppressWatcher = false
    private var separatorJustTyped = false
    private var mentionTokenRange: Pair<Int, Int>? = null
    private var pillGuard: MeiPillGuard? = null
    private var mentionCard: View? = null
    private var modeHeader: View? = null
    private var commandsGroup: ChipGroup? = null
    private var commandsScroll: HorizontalScrollView? = null
    private var privateBar: TextView? = null
    private var activeCommandHint: MAMeiCommandFamily? = null
    private var activeGuidePrefix: String? = null
    private var hintPill: View? = null
    private var hintCommand: MeiCommand? = null
    private var onHintHidden: ((HintHide) -> Unit)? = null

    // ── @mei trigger detection ────────────────────────────────────────────────

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // onTextChanged runs before afterTextChanged, so it only records whether this edit was
            // a single typed space or newline; afterTextChanged acts on that flag. Pastes,
            // deletions and replacements (before != 0 or count != 1) never count as a separator.
            val added = if (start < s.length) s[start] else null
            // Edits made while suppressWatcher is set never raise the flag, so programmatic
            // inserts of "@mei " cannot look like a typed separator.
            separatorJustTyped = !suppressWatcher && before == 0 && count == 1 &&
                (added == ' ' || added == '\n')
        }
        override fun afterTextChanged(s: Editable) {
            if (suppressWatcher) return

            if (composeView.isMeiMode()) {
                pillGuard?.onTextEdited(s)
                // onTextEdited may call finishExit (the guard's exit callback), so MEI mode is
                // checked again before the chips are refreshed against a composer that has already
                // left the mode.
                if (composeView.isMeiMode()) refreshCommandChips()
                return
            }

            // Any real typing makes the ambient hint irrelevant — dismiss it silently.
            if (s.isNotEmpty()) hideHintPill(HintHide.IGNORED)

            // The flag is read and then cleared at once, so it applies to exactly one
            // afterTextChanged pass and never leaks into the next edit.
            val separator = separatorJustTyped
            separatorJustTyped = false
            // If a separator was typed but the finished word was not "@mei", evaluation falls
            // through; the cursor is then after whitespace, currentToken returns null and the
            // mention card hides.
            if (!separator || !maybeConfirmMentionBySeparator(s)) {
                evaluateMentionTrigger(s)
            }
        }
    }

    /** Hook the input so the @mei trigger stays responsive in plain chat. */
    fun attach() {
        editText?.addTextChangedListener(watcher)
    }

    /** The "word" immediately before the cursor as [start, end), or null. */
    private fun currentToken(): Pair<Int, Int>? {
        val view = editText ?: return null
        val text = view.text ?: return null
        val s = text.toString()
        // The cursor can lie outside the text during some edits, so it is clamped; with an empty
        // text this gives end = 0 and the method returns null.
        val end = view.selectionStart.coerceIn(0, s.length)
        var start = end
        while (start > 0 && !s[start - 1].isWhitespace()) start--
        return if (start >= end) null else (start to end)
    }

    private fun evaluateMentionTrigger(s: Editable) {
        val token = currentToken()
        val word = token?.let { s.toString().substring(it.first, it.second) }
        // drop(1) removes the "@". For "@Me" this gives "me", a prefix of "mei", so the card
        // shows; "@" alone gives "", which also matches, and "@meil" does not.
        val partial = word?.drop(1)?.lowercase()
        val match = word != null && word.startsWith("@") && partial != null &&
            "mei".startsWith(partial)
        mentionTokenRange = if (match) token else null
        if (match) showMentionCard() else hideMentionCard()
    }

    /** A typed separator finalized the token: only "@mei" (case-insensitive) confirms. */
    private fun maybeConfirmMentionBySeparator(s: Editable): Boolean {
        val view = editText ?: return false
        val text = s.toString()
        val sepIdx = view.selectionStart.coerceIn(0, text.length)
        // At least "@" plus a separator must fit before the cursor. A shorter word is rejected
        // later by the "@mei" equality check.
        if (sepIdx < 2) return false
        if (text[sepIdx - 1] != ' ' && text[sepIdx - 1] != '\n') return false

        var start = sepIdx - 1
        // The scan starts before the separator, so the separator itself is left out of the word
        // while the recorded range below includes it.
        while (start > 0 && !text[start - 1].isWhitespace()) start--
        val word = text.substring(start, sepIdx - 1)
        if (!word.equals("@mei", ignoreCase = true)) return false

        // The range ends after the separator so that confirmMeiMention deletes "@mei " as a whole
        // rather than leaving a stray space behind.
        mentionTokenRange = start to sepIdx
        confirmMeiMention()
        return true
    }

    /** Enter (soft keyboard) on a bare `@mei` token enters MEI mode instead of sending. */
    fun consumeEnterForMention(): Boolean {
        if (composeView.isMeiMode()) return false
        val (start, end) = mentionTokenRange ?: return false
        val text = editText?.text?.toString() ?: return false
        // The stored range may be stale if the text shrank after it was recorded, so it is checked
        // against the current text before substring.
        if (start < 0 || end > text.length || start >= end) return false
        val word = text.substring(start, end)
        if (!word.equals("@mei", ignoreCase = true)) return false
        confirmMeiMention()
        return true
    }

    // ── @mei mention card ────────────────────────────────────────────────────

    private fun showMentionCard() {
        if (mentionCard == null) {
            // The stub inflates only once; later calls reuse the inflated card and only restyle
            // it, so theme changes take effect on every show.
            mentionCard = composeView.findViewById<ViewStub>(R.id.mei_mention_card_stub)?.inflate()
            mentionCard?.setOnClickListener { confirmMeiMention() }
        }
        val card = mentionCard ?: return
        val accent = ThemeManager.getColor()
        card.background = GradientDrawable().apply {
            cornerRadius = density() * 16f
            setColor(opaqueTealTint())
            setStroke((density() * 1.5f).toInt(), ColorUtils.setAlphaComponent(accent, 80))
        }
        card.findViewById<View>(R.id.mei_mention_avatar)?.background =
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent) }
        card.findViewById<ImageView>(R.id.mei_mention_avatar_icon)
            ?.setColorFilter(ThemeManager.getTextOnColorPrimary())
        card.findViewById<TextView>(R.id.mei_mention_title)
            ?.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        card.findViewById<TextView>(R.id.mei_mention_subtitle)
            ?.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        card.findViewById<TextView>(R.id.mei_mention_confirm)?.let {
            it.setTextColor(accent)
            it.background = GradientDrawable().apply {
                cornerRadius = density() * 20f
                setColor(Color.TRANSPARENT)
                setStroke((density() * 1.5f).toInt(), accent)
            }
        }
        card.visibility = VISIBLE
        composeView.refreshSheetPeek()
    }

    private fun hideMentionCard() {
        // The token range is cleared along with the card, so consumeEnterForMention cannot confirm
        // a token whose card is no longer showing.
        mentionTokenRange = null
        mentionCard?.let {
            if (it.visibility == VISIBLE) {
                it.visibility = GONE
                composeView.refreshSheetPeek()
            }
        }
    }

    /** Turn the active @mei token into the protected pill at the start of the input,
     *  with the cursor at the end of the text. When [prefillGuide] is passed (the
     *  hint pill path), its guide text is placed after the pill. */
    fun confirmMeiMention(prefillGuide: MeiCommand? = null) {
        val view = editText ?: return
        val text = view.text ?: return
        // Re-entry is a no-op, so a tap on the card or a second Enter while already in MEI mode
        // never inserts a second pill.
        if (composeView.isMeiMode()) return // idempotent
        val range = mentionTokenRange
        hideMentionCard()

        suppressWatcher = true
        try {
            // The range is only deleted when it still points at an "@..." word. On the hint-pill
            // path the range is normally null, so nothing is deleted and the pill is simply
            // prepended to the text.
            if (range != null && range.second <= text.length &&
                text.toString().substring(range.first, range.second).startsWith("@")
            ) {
                // Deleting before inserting at 0 matters: after the insert, every index would move
                // by five and the old range would point at the wrong characters.
                text.delete(range.first, range.second)
            }
            text.insert(0, "@mei ")
            // This must match the length of "@mei " inserted above and the pill-hint start passed
            // in enterMeiMode; if one changes, the others must change with it.
            val tokenLength = 5 // "@mei" + trailing space
            text.setSpan(
                MeiMentionSpan(view.context), 0, tokenLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Inserting at 0 would otherwise leave the cursor inside or just after the pill;
            // moving it to the end keeps typing in the request area.
            Selection.setSelection(text, text.length)
        } finally {
            // finally restores the watcher even if a span or edit throws, or the trigger logic
            // would stay muted for good.
            suppressWatcher = false
        }

        enterMeiMode()
        val via = if (prefillGuide == null) "mention" else "hint_chip"
        Bundle().also { it.putString("entry_method", via) }
            .let { AiAnalytics.log(context, "mei_mention_entered", it) }
        // The guide is applied after enterMeiMode so that the pill guard already exists and the
        // commands band is hidden by applyCommand instead of being re-shown.
        if (prefillGuide != null) applyCommand(prefillGuide)
    }

    /** Trigger-free hint-chip entry: enters MEI mode and places the guide of
     *  [command] after the pill. If already in MEI mode, just applies the guide. */
    fun enterMeiModeWithCommand(command: MeiCommand) {
        composeView.ensureRealInputActive()
        if (composeView.isMeiMode()) {
            applyCommand(command)
            return
        }
        confirmMeiMention(prefillGuide = command)
    }

    // ── Mode entry / exit ────────────────────────────────────────────────────

    private fun enterMeiMode() {
        val view = editText ?: return
        // USED never reaches onHintHidden, so a pill consumed by entering the mode is not reported
        // as dismissed.
        hideHintPill(HintHide.USED)
        composeView.setMeiModeActive(true)
        val guard = MeiPillGuard(view) { finishExit() }
        pillGuard = guard
        view.selectionGuard = MAEmojiEditText.SelectionGuard { s, e -> guard.onSelectionChanged(s, e) }
        view.deleteGate = MAEmojiEditText.DeleteGate { guard.onDeleteAtCursor() }
        view.setPillHint(
            context.getString(R.string.mei_pill_hint),
            5, // hint start == guide insertion point, right after "@mei "
            ThemeManager.getGhostTextColor(),
        )
        showModeHeader()
        refreshCommandChips()
        composeView.onMeiModeEntered()
        callbacks.onMeiModeChanged(true)
    }

    /** Leave MEI mode. [clearText] also removes the request text (reset/send paths). */
    fun exitMeiMode(clearText: Boolean) {
        if (!composeView.isMeiMode()) return
        val text = editText?.text
        suppressWatcher = true
        try {
            if (text != null) {
                // Only the pill's own characters are removed; the request text after it stays
                // unless clearText is also set.
                MeiMentionSpan.find(text)?.let { span ->
                    val start = text.getSpanStart(span)
                    val end = text.getSpanEnd(span)
                    text.removeSpan(span)
                    // The span ends are read before removeSpan, because once the span is removed
                    // getSpanStart and getSpanEnd return -1.
                    if (start >= 0 && end <= text.length) text.delete(start, end)
                }
            }
            if (clearText) text?.clear()
        } finally {
            suppressWatcher = false
        }
        finishExit()
    }

    /** Post-mutation teardown shared by every exit path (the guard's callback lands
     *  here too — guarded so the re-entrant text mutations can't recurse). */
    private fun finishExit() {
        // The guard callback and exitMeiMode can both arrive here; this check makes the second
        // call a no-op, so the host hears onMeiModeChanged(false) only once.
        if (!composeView.isMeiMode()) return
        composeView.setMeiModeActive(false)
        editText?.let {
            it.selectionGuard = null
            it.deleteGate = null
            it.setPillHint(null, 0, 0)
        }
        pillGuard = null
        activeCommandHint = null
        activeGuidePrefix = null
        privateBar?.visibility = GONE
        modeHeader?.visibility = GONE
        composeView.onMeiModeExited()
        callbacks.onMeiModeChanged(false)
    }

    /** The trimmed text after the live pill, the whole trimmed text if there is no
     *  pill, or "" without any text. */
    fun meiRequestText(): String {
        val text = editText?.text ?: return ""
        val span = MeiMentionSpan.find(text) ?: return text.toString().trim()
        // The request starts at the span end, so with "@mei summarize" the result is "summarize".
        val start = text.getSpanEnd(span)
        return text.toString().substring(start).trim()
    }

    /** Send pressed in MEI mode: hand the request off and reset the composer; the
     *  request text disappears, like a regular send. */
    fun onSendTapped() {
        val request = meiRequestText()
        // A blank request keeps MEI mode active and sends nothing.
        if (request.isBlank()) return
        // The hint is read before the exit, because finishExit resets activeCommandHint to null.
        val commandHint = activeCommandHint
        exitMeiMode(clearText = true)
        callbacks.onMeiSendRequested(request, commandHint)
    }

    /** Subscribe the host to hint-pill dismissal telemetry. The callback fires when
     *  a live pill hides for any reason except [HintHide.USED]. */
    fun setOnHintHidden(onHintHidden: ((HintHide) -> Unit)?) {
        this.onHintHidden = onHintHidden
    }

    // ── Ambient hint pill ────────────────────────────────────────────────────

    /** Show the nudge strip: sparkle · sentence with the command `label` in the
     *  accent colour · ✕. Tapping the sentence enters MEI mode with [command].
     *  No-op when the composer already has text or is in MEI mode. */
    fun showHintPill(command: MeiCommand, label: String) {
        if (composeView.isMeiMode() || editText?.text?.isNotEmpty() == true) return
        if (hintPill == null) {
            hintPill = composeView.findViewById<ViewStub>(R.id.mei_hint_pill_stub)?.inflate()
        }
        val pill = hintPill ?: return
        Bundle().also { it.putString("command_id", command.id) }
            .let { AiAnalytics.log(context, "mei_hint_shown", it) }
        hintCommand = command

        val accent = ThemeManager.getColor()
        pill.background = GradientDrawable().apply {
            cornerRadius = density() * 22f
            setColor(ThemeManager.getNeutralBubbleColor())
            setStroke((density() * 1.0f).toInt(), accent)
        }
        pill.findViewById<ImageView>(R.id.hint_sparkle)?.setColorFilter(accent)
        pill.findViewById<TextView>(R.id.hint_text)?.let { text ->
            text.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
            val sentence = text.context.getString(R.string.mei_hint_prefix, label)
            // lastIndexOf is used so that when the template's fixed text also contains the label,
            // the colour lands on the inserted label near the end; if the label is absent the
            // sentence is shown plain.
            val i = sentence.lastIndexOf(label)
            text.text = if (i >= 0) {
                SpannableString(sentence).apply {
                    setSpan(
                        ForegroundColorSpan(accent), i, i + label.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            } else {
                sentence
            }
        }
        pill.findViewById<ImageView>(R.id.hint_dismiss)?.let { dismiss ->
            dismiss.setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
            dismiss.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorUtils.setAlphaComponent(
                    ThemeManager.getTextOnBackgroundSecondary(), 26))
            }
            dismiss.setOnClickListener { hideHintPill(HintHide.DISMISSED) }
        }
        pill.setOnClickListener {
            // hintCommand is read at tap time, so a tap that lands after the pill has hidden
            // (hintCommand cleared) does nothing.
            val cmd = hintCommand ?: return@setOnClickListener
            hideHintPill(HintHide.USED)
            enterMeiModeWithCommand(cmd)
        }
        pill.visibility = VISIBLE
        composeView.refreshMeiStripLayout()
    }

    /** [reason] says why it vanished; [onHintHidden] hears about it only when a live
     *  pill hid for a reason other than [HintHide.USED]. */
    fun hideHintPill(reason: HintHide) {
        // wasVisible is taken before hintCommand is cleared, so repeated hides, such as from each
        // typed key, report only once.
        val wasVisible = hintPill?.visibility == VISIBLE && hintCommand != null
        hintCommand = null
        if (hintPill?.visibility != GONE) {
            hintPill?.visibility = GONE
            composeView.refreshMeiStripLayout()
        }
        if (wasVisible && reason != HintHide.USED) onHintHidden?.invoke(reason)
    }

    private fun density(): Float = context.resources.displayMetrics.density

    /** Accent tint composited onto the neutral bubble colour, so the result is opaque. */
    private fun opaqueTealTint(): Int {
        // Night mode uses a stronger tint (42 against 20 out of 255), so the accent stays visible
        // on the darker neutral colour.
        val alpha = if (ThemeManager.isNightMode()) 42 else 20
        return ColorUtils.compositeColors(
            ColorUtils.setAlphaComponent(ThemeManager.getColor(), alpha),
            ThemeManager.getNeutralBubbleColor(),
        )
    }

    // ── Mode header (private bar + commands band, single scrollable row) ─────

    private fun showModeHeader() {
        if (modeHeader == null) {
            modeHeader = composeView.findViewById<ViewStub>(R.id.mei_mode_header_stub)?.inflate()
            commandsScroll = modeHeader?.findViewById(R.id.mei_commands_scroll)
            commandsGroup = modeHeader?.findViewById(R.id.mei_commands)
            commandsGroup?.isSingleLine = true
            commandsGroup?.setChipSpacingHorizontal((density() * 8f).toInt())
        }
        if (privateBar == null) {
            privateBar = composeView.findViewById(R.id.mei_sheet_private_bar)
        }
        val accent = ThemeManager.getColor()
        commandsScroll?.setBackgroundColor(ThemeManager.getBackgroundColor())

        privateBar?.let { bar ->
            val name = contactName
            bar.text = if (name.isNullOrBlank()) {
                bar.context.getString(R.string.mei_private_bar_generic)
            } else {
                bar.context.getString(R.string.mei_private_bar, name)
            }
            bar.setTextColor(accent)
            bar.setCompoundDrawablesRelative(
                ContextCompat.getDrawable(bar.context, R.drawable.ic_lock_outline_black_24dp)?.mutate()
                    ?.apply {
                        setTint(accent)
                        val s = (density() * 13f).toInt(); setBounds(0, 0, s, s)
                    }, null, null, null,
            )
            bar.visibility = VISIBLE
        }

        buildCommandChips()
        modeHeader?.visibility = VISIBLE
        composeView.refreshMeiStripLayout()
    }

    private fun buildCommandChips() {
        val group = commandsGroup ?: return
        // Chips are built once and then only shown or hidden by refreshCommandChips, so their
        // colours stay from the first build.
        if (group.childCount > 0) return // already built
        val accent = ThemeManager.getColor()
        val neutralStroke = ColorUtils.setAlphaComponent(ThemeManager.getTextOnBackgroundSecondary(), 0x55)
        MeiCommands.ALL.forEachIndexed { index, command ->
            val primary = index == 0 // the first command is highlighted
            val chip = Chip(context).apply {
                text = context.getString(command.label)
                tag = command
                isCheckable = false
                chipBackgroundColor = ColorStateList.valueOf(ThemeManager.getNeutralBubbleColor())
                chipStrokeColor = ColorStateList.valueOf(if (primary) accent else neutralStroke)
                chipStrokeWidth = density() * 1.0f
                setTextColor(if (primary) accent else ThemeManager.getTextOnBackgroundPrimary())
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13f)
                chipIcon = ContextCompat.getDrawable(context, command.icon)
                chipIconTint = ColorStateList.valueOf(
                    if (primary) accent else ThemeManager.getTextOnBackgroundSecondary(),
                )
                chipIconSize = density() * 16f
                iconStartPadding = density() * 2f
                setOnClickListener { applyCommand(command) }
            }
            group.addView(chip)
        }
    }

    /** Chip tap: place the guide after the protected @mei token, hide the band
     *  (commands are one-shot), and track the family for the send route.
     *  Re-picking just swaps the guide text. */
    private fun applyCommand(command: MeiCommand) {
        val view = editText ?: return
        val text = view.text ?: return
        val span = MeiMentionSpan.find(text) ?: return
        val guide = context.getString(command.guide)
        suppressWatcher = true
        try {
            // Everything after the pill is replaced, so picking another command swaps the guide
            // instead of adding to it; the pill itself is left untouched.
            text.replace(text.getSpanEnd(span), text.length, guide)
            Selection.setSelection(text, text.length)
        } finally {
            suppressWatcher = false
        }
        activeCommandHint = command.family
        activeGuidePrefix = guide.trim()
        setCommandsBandVisible(false)
    }

    private fun setCommandsBandVisible(visible: Boolean) {
        val target = if (visible) VISIBLE else GONE
        if (commandsScroll?.visibility == target) return
        commandsScroll?.visibility = target
        composeView.refreshMeiStripLayout()
    }

    /** Re-evaluate the commands band against the live request text (called on
     *  every pill text edit). Hidden entirely when the family is already known. */
    private fun refreshCommandChips() {
        val request = meiRequestText()
        // Only the first six characters of the guide are compared, so the user can type after the
        // guide or trim its tail without losing the picked family. A guide shorter than six
        // characters is compared whole.
        if (activeGuidePrefix != null && !request.startsWith(activeGuidePrefix!!.take(6), ignoreCase = true)) {
            // User edited the guide itself — inference restarts from the request text.
            activeCommandHint = null
            activeGuidePrefix = null
        }
        if (activeCommandHint != null) {
            setCommandsBandVisible(false)
            return
        }
        val visible = MeiCommands.filter(request)
        // When no command matches the request, the whole band hides instead of showing an empty
        // row.
        if (visible.isEmpty()) {
            setCommandsBandVisible(false)
            return
        }
        val group = commandsGroup ?: return
        setCommandsBandVisible(true)
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i)
            val command = chip.tag as? MeiCommand
            // Chips are matched through their tag, so a view without a MeiCommand tag is always
            // hidden.
            chip.visibility = if (command != null && command in visible) VISIBLE else GONE
        }
    }

}
