/*
 * Reserves a one-pixel gap below each row in getItemOffsets and paints a faint line into that gap
 * in onDraw. Both use the same last-row test against the adapter's item count, so a row that gets
 * no gap also gets no line.
 */
package com.zenrilor.messaging.ui.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager

/**
 * A one-pixel line under each row of a vertical list, starting inset pixels from the left edge.
 * The line under the last row is drawn only when drawAfterLast is set.
 */
class VerticalDividerItemDecoration(private val inset: Int, private val drawAfterLast: Boolean) :
    RecyclerView.ItemDecoration() {

    private val paint = Paint()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With no adapter the count is 0, so only a view whose adapter position is -1 (no
        // position) counts as last.
        val last = position == (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(0, 0, 0, if (!last || drawAfterLast) 1 else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Masking with 0x33FFFFFF keeps the RGB and caps alpha at 0x33: an opaque 0xFF757575
        // becomes 0x33757575, about a fifth opaque.
        paint.color = ThemeManager.getTextOnBackgroundSecondary() and 0x33FFFFFF
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == count - 1 && !drawAfterLast) continue
            val y = child.bottom.toFloat()
            c.drawRect((parent.paddingLeft + inset).toFloat(), y, (parent.width - parent.paddingRight).toFloat(), y + 1, paint)
        }
    }
}
