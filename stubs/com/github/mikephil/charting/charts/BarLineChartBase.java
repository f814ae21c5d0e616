/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A chart with x and y axes. It shows a window of x indices (the visible range, moved by
 * moveViewTo...) and maps the left axis range onto the content area.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final XAxis mXAxis = new XAxis();
    protected final Paint mGridBackgroundPaint = new Paint();
    protected final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These three flags are stored but never read, as this stub handles no touch at all, unlike
     * MPAndroidChart, which pans, zooms and highlights on drag, pinch and double tap.
     */
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDragEnabled = true;
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    private float mVisibleXMin = -1f;
    private float mVisibleXMax = -1f;
    /** The first x index in view. */
    protected float mLowestVisibleX;

    public BarLineChartBase(Context context) { super(context); }

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxis(YAxis.AxisDependency axis) { return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }

    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }

    public void setGridBackgroundColor(int color) { mGridBackgroundPaint.setColor(color); }

    /**
     * Here this only turns dragging off; in MPAndroidChart it asks the parent view not to
     * intercept touch events and leaves dragging as set.
     */
    public void disableScroll() { mDragEnabled = false; }

    public void enableScroll() { mDragEnabled = true; }

    public boolean isDragEnabled() { return mDragEnabled; }

    public float getYMin() { return mData == null ? 0f : mData.getYMin(); }

    public float getYMax() { return mData == null ? 0f : mData.getYMax(); }

    public int getXValCount() { return mData == null ? 0 : mData.getXValCount(); }

    /** Shows all data again, with no zoom or pan. */
    public void fitScreen() {
        mViewPortHandler.getMatrixTouch().reset();
        mLowestVisibleX = 0f;
        invalidate();
    }

    /** How many x indices fit the view at least and at most. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXMin = minXRange;
        mVisibleXMax = maxXRange;
        invalidate();
    }

    /** The number of x indices in view. */
    public float getVisibleXRange() {
        int count = Math.max(getXValCount(), 1);
        float range = mVisibleXMax > 0 ? Math.min(count, mVisibleXMax) : count;
        if (mVisibleXMin > 0) range = Math.max(range, Math.min(mVisibleXMin, count));
        return Math.max(range, 1f);
    }

    public float getLowestVisibleXIndex() { return mLowestVisibleX; }

    /** Scrolls so that x index is the left edge of the view, as far as the data reaches. */
    public void moveViewToX(float xIndex) {
        float max = Math.max(0f, getXValCount() - getVisibleXRange());
        mLowestVisibleX = Math.max(0f, Math.min(xIndex, max));
        invalidate();
    }

    /** Scrolls so that x index sits in the middle of the view. */
    public void moveViewToAnimated(float xIndex, float yValue, YAxis.AxisDependency axis, long duration) {
        // This jumps at once and ignores the y value, axis and duration, unlike MPAndroidChart,
        // which animates the move and also centres the view on the y value.
        moveViewToX(xIndex - getVisibleXRange() / 2f);
    }

    public void resetViewPortOffsets() {
        mExtraLeft = mExtraTop = mExtraRight = mExtraBottom = 0f;
        mViewPortHandler.restrainViewPort(0f, 0f, 0f, 0f);
    }

    /** Extra space (dp) around the content area. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        float d = getResources().getDisplayMetrics().density;
        mExtraLeft = left * d;
        mExtraTop = top * d;
        mExtraRight = right * d;
        mExtraBottom = bottom * d;
        mViewPortHandler.restrainViewPort(mExtraLeft, mExtraTop, mExtraRight, mExtraBottom);
    }

    @Override
    public void setData(T data) {
        super.setData(data);
        if (data != null) mAxisLeft.calculate(data.getYMin(), data.getYMax());
    }

    /** The pixel x of x index within the content area. */
    protected float xPixel(float xIndex) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (xIndex - mLowestVisibleX + 0.5f) * c.width() / getVisibleXRange();
    }

    /** The pixel y of a value on the left axis within the content area. */
    protected float yPixel(float value) {
        RectF c = mViewPortHandler.getContentRect();
        float min = mAxisLeft.mAxisMinimum;
        float max = mAxisLeft.mAxisMaximum;
        float f = max == min ? 0.5f : (value - min) / (max - min);
        if (mAxisLeft.isInverted()) f = 1f - f;
        return c.bottom - f * mPhaseY * c.height();
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (mGridBackgroundPaint.getColor() != 0) canvas.drawRect(c, mGridBackgroundPaint);
        mAxisPaint.setStrokeWidth(1f);
        // Only the grid background, the left and bottom axis lines and the left axis limit lines
        // are drawn; unlike MPAndroidChart, there are no grid lines, axis labels, limit line
        // labels or right axis.
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mAxisLeft.getGridColor());
            canvas.drawLine(c.left, c.top, c.left, c.bottom, mAxisPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mXAxis.getGridColor());
            canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mAxisPaint);
        }
        for (LimitLine l : mAxisLeft.getLimitLines()) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(l.getLineColor());
            p.setStyle(Paint.Style.STROKE);
            if (l.getDash() != null) p.setPathEffect(new DashPathEffect(new float[]{l.getDash()[0], l.getDash()[1]}, l.getDash()[2]));
            float y = yPixel(l.getLimit());
            canvas.drawLine(c.left, y, c.right, y, p);
        }
        drawValues(canvas);
        drawMarkers(canvas);
    }

    /** Draws the marker view, filled for the entry, at each selected entry in view. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarkerView == null || !mDrawMarkerViews || mIndicesToHighlight == null || mData == null) return;
        for (Highlight h : mIndicesToHighlight) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
            Entry e = set == null ? null : set.getEntryForXIndex(h.getXIndex());
            if (e == null || !inView(e.getXIndex())) continue;
            float x = xPixel(e.getXIndex());
            float y = yPixel(e.getVal());
            mMarkerView.refreshContent(e, h);
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarkerView.measure(spec, spec);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            int saved = canvas.save();
            canvas.translate(x + mMarkerView.getXOffset(x), y + mMarkerView.getYOffset(y));
            mMarkerView.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** Draws the entries in view. */
    protected abstract void drawValues(Canvas canvas);

    /** Whether x index is inside the visible window (as far as the x animation has come). */
    protected boolean inView(int xIndex) {
        return xIndex >= Math.floor(mLowestVisibleX)
                && xIndex <= mLowestVisibleX + getVisibleXRange()
                && xIndex <= getXValCount() * mPhaseX;
    }
}
