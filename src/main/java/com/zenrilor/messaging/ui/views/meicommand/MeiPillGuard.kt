/*
 * Reacts to three hooks the composer feeds it: selection changes, a delete at the cursor, and
 * every finished edit. Each finds the pill through MeiMentionSpan.find, and every removal goes
 * through removePill.
 */
package com.zenrilor.messaging.ui.views.meicommand

import android.text.Editable
import android.text.Selection
import com.zenrilor.messaging.ui.views.MAEmojiEditText

/**
 * Keeps the "@mei " pill whole while Mei mode is on: the cursor never enters it, one delete right
 * after it removes the whole pill, and a pill that an edit broke anyway is removed. Each removal
 * ends Mei mode through [onPillRemoved].
 */
class MeiPillGuard(
    private val editText: MAEmojiEditText,
    private val onPillRemoved: () -> Unit,
) {

    /** Moves a selection that starts or ends inside the pill to just after it. */
    fun onSelectionChanged(start: Int, end: Int) {
        val text = editText.text ?: return
        val span = MeiMentionSpan.find(text) ?: return
        val pillEnd = text.getSpanEnd(span)
        // E.g. with the pill over 0..5, a tap at 2 becomes 5..5 and a selection of 3..9 becomes
        // 5..9; afterwards both ends are at or past the pill, so a repeated call changes nothing.
        if (start < pillEnd || end < pillEnd) {
            Selection.setSelection(text, maxOf(start, pillEnd), maxOf(end, pillEnd))
        }
    }

    /** A delete with the cursor right after the pill removes the pill and ends Mei mode (true: handled). */
    fun onDeleteAtCursor(): Boolean {
        val text = editText.text ?: return false
        val span = MeiMentionSpan.find(text) ?: return false
        val start = editText.selectionStart
        // Only a collapsed cursor exactly at the pill's end qualifies; otherwise false lets the
        // normal delete run.
        if (start != editText.selectionEnd || start != text.getSpanEnd(span)) return false
        removePill(text, span)
        return true
    }

    /** After any edit: a pill whose text is no longer "@mei " (cut, pasted over) goes away whole. */
    fun onTextEdited(text: Editable) {
        val span = MeiMentionSpan.find(text)
        if (span == null) {
            // This runs on every edit while no pill is there, so onPillRemoved must tolerate
            // repeated calls.
            onPillRemoved()
            return
        }
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        if (start != 0 || text.substring(start, end) != PILL) removePill(text, span)
    }

    private fun removePill(text: Editable, span: MeiMentionSpan) {
        // The bounds are read before removeSpan, because a detached span reports -1 for its start
        // and end.
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        text.removeSpan(span)
        if (start >= 0 && end <= text.length) text.delete(start, end)
        onPillRemoved()
    }

    private companion object {
        const val PILL = "@mei "
    }
}
