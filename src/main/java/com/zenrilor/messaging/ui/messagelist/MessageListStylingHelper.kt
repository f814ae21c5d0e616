/*
 * Styles one message row from its neighbours. calculateAdjacentItems must be called first for each
 * row, because it fills the fields that setMargins, setBackground and applyTimestampHeight then
 * read, and it returns the helper so the calls chain. Those fields hold only the most recent row's
 * result, so calls for different rows must not interleave. applyColor stands apart: it tints
 * whatever background setBackground left and marks the row selected.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import java.lang.ref.WeakReference

/**
 * Groups consecutive messages of one sender (less than a minute apart) into one block: inside a
 * block the rows sit closer, only the first row shows the avatar and only the last shows the
 * time line; bubbles take the sent or received colour with readable text on it.
 */
class MessageListStylingHelper(context: Context?) {
    /**
     * Converts dp to pixels; without a context it is 1, so dp equal pixels.
     */
    private val density = context?.resources?.displayMetrics?.density ?: 1f

    /** True for a row that continues a block: its avatar is hidden. */
    var hideContactAvatar = false
        private set
    /**
     * True when the row above belongs to the same block; it drives the smaller top margin.
     */
    private var continuesBlock = false
    /**
     * True when the row below belongs to the same block; it hides this row's time line.
     */
    private var blockContinuesAfter = false
    private var outgoing = false

    fun calculateAdjacentItems(
        adapter: WeakReference<MessageListAdapter>, message: Message, position: Int
    ): MessageListStylingHelper? {
        // Returns null once the adapter is gone, leaving every field from the previous row
        // unchanged.
        val a = adapter.get() ?: return null
        outgoing = message.isOutgoingMessage
        // Guards both ends: position 0 has no previous row, and position 10 in an 8-item list
        // finds none either.
        val previous = if (position > 0 && position - 1 < a.itemCount) a.getItemAtPosition(position - 1) else null
        // Position 0 in a one-item list has no next row, since 1 < 1 fails.
        val next = if (position >= 0 && position + 1 < a.itemCount) a.getItemAtPosition(position + 1) else null
        continuesBlock = previous != null && sameBlock(previous, message)
        blockContinuesAfter = next != null && sameBlock(message, next)
        hideContactAvatar = continuesBlock
        return this
    }

    fun setMargins(itemView: View): MessageListStylingHelper {
        (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // At density 2.5, a continuing row gets 2 px (2.5 truncated) and a block's first row
            // gets 20 px.
            it.topMargin = ((if (continuesBlock) 1 else 8) * density).toInt()
            // Assigning the params again requests a new layout, so the changed margin takes
            // effect.
            itemView.layoutParams = it
        }
        return this
    }

    /** Text rows get the bubble of their side; media rows draw no bubble behind the picture. */
    fun setBackground(bodyView: TextView, mimeType: String): MessageListStylingHelper {
        // An empty mime type counts as plain text and gets a bubble.
        if (mimeType.isNotEmpty() && mimeType != MimeType.TEXT_PLAIN) {
            bodyView.background = null
        } else {
            bodyView.setBackgroundResource(if (outgoing) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
        }
        return this
    }

    /** The time line shows under the last row of a block only (and always in groups, to name senders). */
    fun applyTimestampHeight(views: Array<View?>, height: Float, group: Boolean): MessageListStylingHelper {
        // For three messages 20 s apart from one sender, the first two collapse their time line
        // and the third shows it; in a group, all three show it.
        val show = !blockContinuesAfter || group
        views.forEach { v ->
            if (v == null) return@forEach
            v.layoutParams?.let { lp ->
                lp.height = if (show) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                v.layoutParams = lp
            }
            v.minimumHeight = if (show) height.toInt() else 0
        }
        return this
    }

    fun applyColor(
        adapter: WeakReference<MessageListAdapter>, message: Message,
        holder: BaseMessageListViewHolder, bodyView: TextView
    ) {
        if (adapter.get() == null) return
        val sent = message.isOutgoingMessage
        val bubble = if (sent) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor()
        // SRC_ATOP tints only the bubble's drawn pixels, keeping its shape. A null background, as
        // media rows have, gets no tint.
        bodyView.background?.setColorFilter(bubble, PorterDuff.Mode.SRC_ATOP)
        // Exact colour comparison: only the neutral bubble takes the background text colour, and
        // every other bubble colour takes on-colour text.
        val onBubble = if (bubble == ThemeManager.getNeutralBubbleColor()) ThemeManager.getTextOnBackgroundPrimary()
            else ThemeManager.getTextOnColorPrimary()
        bodyView.setTextColor(onBubble)
        bodyView.setLinkTextColor(onBubble)
        // A row with no data or no id reads as not selected.
        holder.itemView.isActivated = holder.mData?.id?.let { adapter.get()?.isSelected(it) } == true
    }

    companion object {
        /**
         * The limit is strict: messages 59,999 ms apart share a block, 60,000 ms apart start a new
         * one. Taking the absolute difference makes the argument order irrelevant.
         */
        private const val BLOCK_GAP_MS = 60_000L

        /** Same side, same sender and less than a minute apart. */
        fun sameBlock(first: Message, second: Message): Boolean =
            first.isOutgoingMessage == second.isOutgoingMessage &&
                first.fromNumber == second.fromNumber &&
                Math.abs(second.timestamp - first.timestamp) < BLOCK_GAP_MS
    }
}
