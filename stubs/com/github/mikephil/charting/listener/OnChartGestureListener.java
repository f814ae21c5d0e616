/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/** Told about touches on a chart: taps, presses, flings, and the scaling and moving they cause. */
public interface OnChartGestureListener {
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);
    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);
    void onChartLongPressed(MotionEvent me);
    void onChartDoubleTapped(MotionEvent me);
    void onChartSingleTapped(MotionEvent me);
    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);
    void onChartScale(MotionEvent me, float scaleX, float scaleY);
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
