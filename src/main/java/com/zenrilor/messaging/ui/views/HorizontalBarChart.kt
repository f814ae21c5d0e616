/*
 * Draws a horizontal bar: a full-width rectangle in the unfilled colour, a left-anchored rectangle
 * in the progress colour, and an optional text label. The filled part is width * progress / max
 * pixels wide. setProgress either animates from the current value over 700 ms, re-entering itself
 * with animate=false on each frame, or sets the value at once and posts a redraw. While the view
 * is attached, two repeating ObjectAnimators push values into setUnit and setUnit2, and the first
 * one's update listener invalidates the view on every frame. Progress survives state saving
 * through a Bundle that also wraps the superclass state.
 */
package com.zenrilor.messaging.ui.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.github.lzyzsd.circleprogress.Utils
import com.zenrilor.R
import com.zenrilor.messaging.common.FontManager

class HorizontalBarChart(context: Context): View(context) {
    var mContext : Context
    var scale = 0F

    /**
     * Scales by display density and adds 0.5 without truncating, so at density 3.0 an input of 2
     * gives 6.5.
     */
    fun dip(px: Float) : Float
    {
        return (px * scale + 0.5f)
    }

    lateinit var mInflater: LayoutInflater
    lateinit var progressPaint : Paint
    lateinit var progressBasePaint : Paint
    lateinit var textPaint : Paint
    lateinit var objAnimator: ObjectAnimator
    lateinit var objAnimator2: ObjectAnimator
    private var unit = 0f
    private var unit2 = 0f
    private var progress = 0
    private var text = ""
    lateinit var defaultTextBounds : Rect

    private var max = 100
    /**
     * Defaults come from resources. onDraw copies these fields onto the paints on every draw, so
     * values passed to the setters below show up on the next redraw.
     */
    private var progressColor = resources.getColor(R.color.red_dark)
    private var unfilledSectionColor = resources.getColor(R.color.blue_dark)
    private var textColor = resources.getColor(R.color.yellow_dark)
    private var indicatorType: IndicatorType? = null

    // Runs after the colours above are set, since init() reads them
    init {
        scale = context.getResources().getDisplayMetrics().density;
        mContext = context
        init(null)
    }

    private fun init(attrs: AttributeSet?) {

        progressPaint = Paint()
        progressPaint.style = Paint.Style.FILL
        progressPaint.color = progressColor
        progressPaint.setShadowLayer(10f,0f,0f, resources.getColor(R.color.white))

        progressBasePaint = Paint()
        progressBasePaint.style = Paint.Style.FILL
        progressBasePaint.color = unfilledSectionColor

        // ObjectAnimator finds setUnit through the property name "unit", so renaming that setter
        // stops the animation from setting values.
        objAnimator = ObjectAnimator.ofFloat(this, "unit", 0f, 0.9f)
        objAnimator.duration = 500
        // Both animators repeat while the view is attached. Only the first one invalidates, so the
        // view redraws on every frame while attached.
        objAnimator.repeatCount = ValueAnimator.INFINITE
        objAnimator.addUpdateListener { invalidate() }

        // Drives setUnit2 from 0 to 100 once per second through the name "unit2". It has no update
        // listener, so redraws come only from the first animator.
        objAnimator2 = ObjectAnimator.ofFloat(this, "unit2", 0f, 100f)
        objAnimator2.duration = 1000
        objAnimator2.repeatCount = ValueAnimator.INFINITE

        textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
        // Text size is FontManager's size for level 1, converted from sp to pixels.
        textPaint.textSize = Utils.sp2px(resources, FontManager.getTextSize(1).toFloat())
        textPaint.typeface = FontManager.getFont(mContext)
        textPaint.style = Paint.Style.FILL
        textPaint.setColor(textColor);
        textPaint.setShadowLayer(8f,0f,0f, textColor)
        defaultTextBounds = Rect()

        // Gives the lateinit field a value at construction; each animated setProgress replaces it
        // with a fresh animator.
        barAnimator = ValueAnimator.ofFloat(0f, 1f)
    }

    lateinit var barAnimator: ValueAnimator

    /**
     * cancel() on detach clears isStarted, so attaching again restarts both loops from their start
     * values.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!objAnimator.isStarted) objAnimator.start()
        if (!objAnimator2.isStarted) objAnimator2.start()
    }

    override fun onDetachedFromWindow() {
        objAnimator.cancel()
        objAnimator2.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Only progress is saved; colours, text and max fall back to whatever the code sets again
     * after recreation.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putInt("progress", progress)
        bundle.putParcelable("superState",super.onSaveInstanceState())
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            // Goes through the animated overload, so a restored bar grows from the current
            // progress to the saved value over 700 ms.
            setProgress(state.getInt("progress"))
            super.onRestoreInstanceState(state.getParcelable("superState"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    protected override fun onDraw(canvas : Canvas) {
        // Multiplies before dividing so integer math keeps precision: width 400, progress 25 and
        // max 100 give 100 px. A max of zero throws ArithmeticException here.
        var progressAngle: Int = width * progress / max
        progressBasePaint.color = unfilledSectionColor
        canvas.drawRect(0f,0f,width.toFloat(),height.toFloat(),progressBasePaint)
        progressPaint.strokeWidth = dip(2f)
        progressPaint.color = progressColor

        canvas.drawRect(0f,0f,progressAngle.toFloat(),height.toFloat(),progressPaint)

        var left = paddingLeft

        // ascent is negative, so h is negative and y is a baseline that centres the glyphs
        // vertically. With height 60, ascent -30 and descent 8, h is -22 and y is 41.
        val h: Float = textPaint.descent() + textPaint.ascent()
        val y = (height - h) / 2
        textPaint.getTextBounds(text, 0, text.length, defaultTextBounds)
        textPaint.setColor(textColor);
        textPaint.setShadowLayer(8f,0f,0f, textColor)
        if (!TextUtils.isEmpty(text)) {
            canvas.drawText(text, left.toFloat(), y, textPaint);
        }

    }

    fun setProgress(progress: Int) {
        setProgress(progress, true)
    }


    /**
     * Does not invalidate; the new text appears on the next redraw, which comes every frame while
     * attached.
     */
    fun setText(text: String)
    {
        this.text = text
    }
    fun setProgress(progress: Int, animate: Boolean) {
        val oldProgress = this.progress
        if (animate) {
            barAnimator = ValueAnimator.ofFloat(0f, 1f)
            barAnimator.duration = 700

            barAnimator.interpolator = DecelerateInterpolator()
            // Captures the starting and target values and truncates each interpolated step to Int.
            // Going from 20 to 80, a value of 0.5 sets progress 50.
            barAnimator.addUpdateListener { valueAnimator ->
                var value : Float = valueAnimator.getAnimatedValue() as Float
                var dProgress = value * (progress - oldProgress)
                setProgress((oldProgress + dProgress).toInt(),false)
            }
            if (!barAnimator.isStarted())
                barAnimator.start()
            return
        }
        this.progress = progress
        postInvalidate()
    }

    /**
     * Must be nonzero because onDraw divides by it. It does not trigger a redraw.
     */
    fun setMax(max: Int) {
        this.max = max
    }

    fun setUnfilledSectionColor(unfilledSectionColor: Int) {
        this.unfilledSectionColor = unfilledSectionColor
    }

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun setProgressColor(progressColor: Int) {
        this.progressColor = progressColor
    }

    fun setUnit(unit: Float) {
        this.unit = unit
    }

    fun setUnit2(unit2: Float) {
        this.unit2 = unit2
    }

    companion object {
        private val TAG = HorizontalBarChart::class.java.simpleName
    }

    enum class IndicatorType {
        Line,
        Circle,
        Square
    }

    fun setIndicatorType(indicatorType: IndicatorType?) {
        this.indicatorType = indicatorType
        postInvalidate()
    }
}
