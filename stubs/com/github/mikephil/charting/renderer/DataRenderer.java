/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

/** Holds the paint the chart's data (lines, bars) is drawn with. */
public class DataRenderer {
    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintRender() { return mRenderPaint; }
}
