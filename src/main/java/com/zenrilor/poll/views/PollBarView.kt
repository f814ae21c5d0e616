package com.zenrilor.poll.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A progress bar drawn with Canvas: one pill track plus one pill fill, from two
 * colors.
 */
class PollBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()

    /** Fill fraction in [0,1]: 0 = empty, 1 = full. */
    var fraction: Float = 0f
        set(value) {
            // Out-of-range input is clamped rather than rejected, so 1.5 draws as full and -0.2 as
            // empty.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /** Set the fill and track colors. */
    fun setColors(fill: Int, track: Int) {
        fillPaint.color = fill
        trackPaint.color = track
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        // Skips drawing before layout has given the view a size.
        if (h <= 0f || w <= 0f) return
        val radius = h / 2f
        // Track: the full pill. Fill: at least the bar's height wide (so a low count
        // still reads as a pill, not a stretched dot), then fraction × width.
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        // An empty fraction draws only the track, so a zero count shows no minimum-width pill.
        if (fraction <= 0f) return
        // The fill is never narrower than the height or wider than the track. For w=200, h=20,
        // fraction=0.05, w×fraction=10 is raised to 20.
        val fillWidth = (w * fraction).coerceAtLeast(h).coerceAtMost(w)
        rect.set(0f, 0f, fillWidth, h)
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
    }
}
