/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Draws a bar from the axis to each entry's value. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean mHighlightFullBarEnabled;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setHighlightFullBarEnabled(boolean enabled) { mHighlightFullBarEnabled = enabled; }

    /**
     * This flag is stored but never read, and this stub draws no value labels at all, unlike
     * MPAndroidChart, which writes each bar's value above its bar or inside its top.
     */
    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }

    @Override
    protected void drawValues(Canvas canvas) {
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.FILL);
        RectF c = mViewPortHandler.getContentRect();
        float barWidth = c.width() / getVisibleXRange() * 0.8f;
        float base = yPixel(Math.max(mAxisLeft.mAxisMinimum, Math.min(0f, mAxisLeft.mAxisMaximum)));
        for (BarDataSet set : mData.getDataSets()) {
            int i = 0;
            for (BarEntry e : set.getYVals()) {
                if (inView(e.getXIndex())) {
                    paint.setColor(set.getColor(i));
                    float x = xPixel(e.getXIndex());
                    float y = yPixel(e.getVal());
                    canvas.drawRect(x - barWidth / 2f, Math.min(y, base), x + barWidth / 2f, Math.max(y, base), paint);
                }
                i++;
            }
        }
    }
}
