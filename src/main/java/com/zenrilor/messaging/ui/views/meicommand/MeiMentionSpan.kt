/*
 * Replaces the covered characters with a drawn chip. getSize tells the layout how wide the chip is
 * and draw paints it at that same width; both measure the text without its trailing space and add
 * padding on each side. Other code calls find to tell whether the pill is present.
 */
package com.zenrilor.messaging.ui.views.meicommand

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Spanned
import android.text.style.ReplacementSpan
import com.zenrilor.ThemeManager

/**
 * The protected "@mei " pill at the start of the composer in Mei mode: the covered text is drawn
 * as a rounded chip in the theme colour with the text on top in the on-colour.
 */
class MeiMentionSpan(context: Context) : ReplacementSpan() {

    private val density = context.resources.displayMetrics.density
    /**
     * 8 dp of padding per side; at density 2.0 a 40 px label makes a chip 72 px wide.
     */
    private val padding = 8 * density
    private val rect = RectF()

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (paint.measureText(text.subSequence(start, end).toString().trimEnd()) + padding * 2).toInt()

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val label = text.subSequence(start, end).toString().trimEnd()
        val width = paint.measureText(label) + padding * 2
        // The paint is shared with the text around the span, so its colour is saved here and
        // restored at the end.
        val color = paint.color
        rect.set(x, top.toFloat(), x + width, bottom.toFloat())
        paint.color = ThemeManager.getColor()
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint)
        paint.color = ThemeManager.getTextOnColorPrimary()
        canvas.drawText(label, x + padding, y.toFloat(), paint)
        paint.color = color
    }

    companion object {
        /** The pill span in [text], or null when Mei mode's pill is not there. */
        @JvmStatic
        fun find(text: Spanned): MeiMentionSpan? =
            text.getSpans(0, text.length, MeiMentionSpan::class.java).firstOrNull()
    }
}
