/*
 * Keeps the adapter's message cursor and swaps in newer ones, telling the adapter what changed.
 * Sizes before and after a swap come from adapter.itemCount, which counts the create-card row.
 */
package com.zenrilor.messaging.ui.stream

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.messaging.common.CursorUtil

/**
 * Holds the message cursor shown by [StreamListAdapter].
 */
class StreamListDataProvider(private val adapter: StreamListAdapter, initialCursor: Cursor) {

    var messages : Cursor
        private set

    init {
        this.messages = initialCursor
    }

    fun addMessage(recycler: RecyclerView, newMessages: Cursor) {
        val oldSize = adapter.itemCount
        // The old cursor is closed before the swap, so nothing may keep reading it.
        CursorUtil.closeSilent(this.messages)
        this.messages = newMessages
        val newSize = adapter.itemCount
        when {
            // Same size: only the last position, the create-card row, is refreshed.
            oldSize == newSize -> {
                adapter.notifyItemChanged(newSize - 1)
            }
            oldSize > newSize -> {
                adapter.notifyDataSetChanged()
            }
            else -> {
                // Growth from 4 to 6 gives count 2; position 4 is refreshed, then 2 rows are
                // inserted at position 0.
                val count = newSize - oldSize
                if (newSize - 2 >= 0) {
                    adapter.notifyItemChanged(newSize - 2)
                }
                // new messages are inserted at the top of the list
                adapter.notifyItemRangeInserted(0, count)
            }
        }
    }
}
