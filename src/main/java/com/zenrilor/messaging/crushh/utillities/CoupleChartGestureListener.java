/*
 * Links MPAndroidChart charts. Zooming or panning the source chart applies the same scale and
 * translation to each visible destination chart. Taps and long presses are forwarded to a separate
 * touch-receiving chart. Scale and translate callbacks both end in syncCharts, which copies the
 * source's touch matrix. Gesture start, gesture end and fling are ignored.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CoupleChartGestureListener implements OnChartGestureListener {


    /**
     * Chart whose touch matrix syncCharts reads and copies.
     */
    private Chart srcChart;
    /**
     * Charts that receive the copied scale and translation; any chart that is not visible is
     * skipped.
     */
    private Chart[] dstCharts;
    /**
     * Chart that receives forwarded tap and long-press events; null turns forwarding off.
     */
    private Chart touchReceiver;

    public CoupleChartGestureListener(Chart srcChart, Chart[] dstCharts, Chart touchReceiver) {
        this.srcChart = srcChart;
        this.dstCharts = dstCharts;
        this.touchReceiver = touchReceiver;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me1) {
        if (touchReceiver != null) {
            // No event is sent back to the source chart itself, which would feed it into the chart
            // that raised it.
            if (srcChart != touchReceiver)
                touchReceiver.dispatchTouchEvent(me1);
        }
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        if (touchReceiver != null) {
            if (srcChart != touchReceiver)
                touchReceiver.dispatchTouchEvent(me);
        }
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        if (touchReceiver != null) {
            if (srcChart != touchReceiver)
                touchReceiver.dispatchTouchEvent(me);
        }
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        syncCharts();
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        syncCharts();
    }

    /**
     * Copies the source's scale and translation on both axes into each visible destination and
     * keeps the destination's other matrix entries, such as skew. For example, a source with
     * scaleX 2.0 and transX -150 gives each visible destination scaleX 2.0 and transX -150 before
     * limits are applied.
     */
    public void syncCharts() {
        float[] srcMatrix;
        float[] dstMatrix;
        ViewPortHandler srcViewPort = srcChart.getViewPortHandler();
        srcMatrix = new float[9];
        dstMatrix = new float[9];
        Matrix srcMatrixH = srcViewPort.getMatrixTouch();
        srcMatrixH.getValues(srcMatrix);
        int dstLength = dstCharts.length;
        for (int i = 0; i < dstLength; i++) {
            Chart dstChart = dstCharts[i];
            // Hidden charts keep their own viewport and are not redrawn.
            if (dstChart.getVisibility() == View.VISIBLE) {
                ViewPortHandler dstViewPortHandler = dstChart.getViewPortHandler();
                Matrix dstMatrixH = dstViewPortHandler.getMatrixTouch();
                // Reading the destination's own values first keeps the entries that are not
                // overwritten below; the reused array is fully refilled for each chart.
                dstMatrixH.getValues(dstMatrix);
                dstMatrix[Matrix.MSCALE_X] = srcMatrix[Matrix.MSCALE_X];
                dstMatrix[Matrix.MTRANS_X] = srcMatrix[Matrix.MTRANS_X];
                dstMatrix[Matrix.MSCALE_Y] = srcMatrix[Matrix.MSCALE_Y];

                dstMatrix[Matrix.MTRANS_Y] = srcMatrix[Matrix.MTRANS_Y];
                dstMatrixH.setValues(dstMatrix);
                // refresh sets the matrix, clamps it to this chart's own zoom and pan limits,
                // which can alter the copied values, and with true invalidates the chart so it
                // redraws.
                dstViewPortHandler.refresh(dstMatrixH, dstChart, true);
            }
        }
    }
}
