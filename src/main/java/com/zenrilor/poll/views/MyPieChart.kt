/*
 * Only touch handling is changed; drawing and data come from the base pie chart.
 */
package com.zenrilor.poll.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.github.mikephil.charting.charts.PieChart

/**
 * The results pie of a poll question. It sits in a scrolling page of a view pager, so while a
 * finger is on it the parents are asked not to take the touch, and a tap reaches the slice.
 */
class MyPieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PieChart(context, attrs) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The request goes only on the first finger down, and it reaches every ancestor. Android
        // clears it when the gesture ends, so each new touch asks again. The event still goes on
        // to the chart.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }
}
