/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import android.animation.ValueAnimator;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A view that holds its data, the selection and a legend. */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected OnChartValueSelectedListener mSelectionListener;
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    protected MarkerView mMarkerView;
    protected boolean mDrawMarkerViews = true;
    protected OnChartGestureListener mGestureListener;
    protected final DataRenderer mRenderer = new DataRenderer();
    /** How much of the data the drawing shows along x and y while an animation runs (0 to 1). */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public Chart(Context context) { super(context); }

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public boolean isEmpty() { return mData == null || mData.getDataSetCount() == 0; }

    /** Called after the data changed; the next draw reads it again. */
    public void notifyDataSetChanged() { invalidate(); }

    /**
     * The text is stored but never drawn, unlike MPAndroidChart, which writes the description in
     * the chart's corner.
     */
    public void setDescription(String desc) { mDescription = desc == null ? "" : desc; }

    public String getDescription() { return mDescription; }

    public void setNoDataText(String text) { mNoDataText = text; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    public Legend getLegend() { return mLegend; }

    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public Highlight[] getHighlighted() { return mIndicesToHighlight; }

    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }

    public void setMarkerView(MarkerView v) { mMarkerView = v; }

    public MarkerView getMarkerView() { return mMarkerView; }

    public void setDrawMarkerViews(boolean enabled) { mDrawMarkerViews = enabled; }

    public void setOnChartGestureListener(OnChartGestureListener l) { mGestureListener = l; }

    public OnChartGestureListener getOnChartGestureListener() { return mGestureListener; }

    public DataRenderer getRenderer() { return mRenderer; }

    /** Draws the data in from left to right over the given time. */
    public void animateX(int durationMillis) { animate(durationMillis, true, false); }

    /** Draws the data in along both axes over the given times. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(durationMillisX, true, false);
        animate(durationMillisY, false, true);
    }

    private void animate(int durationMillis, boolean x, boolean y) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(durationMillis);
        a.addUpdateListener(an -> {
            float v = (float) an.getAnimatedValue();
            if (x) mPhaseX = v;
            if (y) mPhaseY = v;
            invalidate();
        });
        a.start();
    }

    /** Selects the entry at x index of the data set, or clears the selection for a negative index. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (xIndex < 0 || dataSetIndex < 0 || mData == null || dataSetIndex >= mData.getDataSetCount()) {
            highlightValues(null);
        } else {
            highlightValues(new Highlight[]{new Highlight(xIndex, dataSetIndex)});
        }
    }

    /** Selects the given entries, or clears the selection for null, without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Selects h (or clears it for null) and tells the listener, as a tap does. */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = null;
        if (h != null && mData != null) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
            e = set == null ? null : set.getEntryForXIndex(h.getXIndex());
        }
        if (e == null) {
            mIndicesToHighlight = null;
            if (callListener && mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mIndicesToHighlight = new Highlight[]{h};
            if (callListener && mSelectionListener != null) mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                mInfoPaint.setTextAlign(Paint.Align.CENTER);
                mInfoPaint.setTextSize(36f);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        // Only the data is drawn; unlike MPAndroidChart, no legend or description follows it.
        drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);
}
