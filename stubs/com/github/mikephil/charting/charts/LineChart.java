/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Draws each data set as a line through its entries in view. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * Only the line is drawn, in the set's first colour unless the paint has a shader; unlike
     * MPAndroidChart, there are no circles at entries, value labels, fill or cubic curves.
     */
    @Override
    protected void drawValues(Canvas canvas) {
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : mData.getDataSets()) {
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            if (paint.getShader() == null) paint.setColor(set.getColor(0));
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                if (!inView(e.getXIndex())) continue;
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal());
                if (first) path.moveTo(x, y); else path.lineTo(x, y);
                first = false;
            }
            canvas.drawPath(path, paint);
        }
    }
}
