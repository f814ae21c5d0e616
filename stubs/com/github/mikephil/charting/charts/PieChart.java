/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

/** A pie of the data set's entries, one slice each, clockwise from the top; a tap selects a slice. */
public class PieChart extends Chart<PieData> {
    private boolean mDrawSliceText = true;
    private boolean mDrawHole = true;
    private boolean mUsePercentValues;
    private boolean mRotationEnabled = true;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * This flag is stored but never read, so slices show only their values, without the x labels
     * MPAndroidChart writes in each slice by default.
     */
    public void setDrawSliceText(boolean enabled) { mDrawSliceText = enabled; }

    public boolean isDrawSliceTextEnabled() { return mDrawSliceText; }

    /**
     * This flag is stored but never read, so no hole is drawn, unlike MPAndroidChart, which leaves
     * a hole in the middle by default.
     */
    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }

    public boolean isDrawHoleEnabled() { return mDrawHole; }

    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }

    public boolean isUsePercentValuesEnabled() { return mUsePercentValues; }

    /**
     * This flag is stored but never read; this pie never turns, unlike MPAndroidChart, where a
     * drag rotates it.
     */
    public void setRotationEnabled(boolean enabled) { mRotationEnabled = enabled; }

    public boolean isRotationEnabled() { return mRotationEnabled; }

    /** The value a slice is labelled with: its share of the total in percent, or its own value. */
    public float getLabelValue(Entry e) {
        float sum = mData.getDataSet().getYValueSum();
        return mUsePercentValues ? (sum == 0f ? 0f : e.getVal() / sum * 100f) : e.getVal();
    }

    /** The x index of the slice at angle degrees clockwise from the top, or -1. */
    public int getIndexForAngle(float angle) {
        if (isEmpty()) return -1;
        PieDataSet set = mData.getDataSet();
        float sum = set.getYValueSum();
        if (sum <= 0f) return -1;
        float a = ((angle % 360f) + 360f) % 360f;
        float start = 0f;
        for (Entry e : set.getYVals()) {
            float sweep = e.getVal() / sum * 360f;
            if (a >= start && a < start + sweep) return e.getXIndex();
            start += sweep;
        }
        return -1;
    }

    private void layoutCircle() {
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mCircle.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
    }

    @Override
    protected void drawData(Canvas canvas) {
        layoutCircle();
        PieDataSet set = mData.getDataSet();
        float sum = set.getYValueSum();
        if (sum <= 0f) return;
        ValueFormatter formatter = mData.getValueFormatter();
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(mData.getValueTextSize() * getResources().getDisplayMetrics().scaledDensity);
        float start = -90f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = e.getVal() / sum * 360f;
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawArc(mCircle, start + set.getSliceSpace() / 2f, Math.max(0f, sweep - set.getSliceSpace()), true, mSlicePaint);
            double mid = Math.toRadians(start + sweep / 2f);
            float r = mCircle.width() / 3f;
            String label = formatter == null ? String.valueOf(getLabelValue(e)) : formatter.getFormattedValue(getLabelValue(e), e, 0, mViewPortHandler);
            mValuePaint.setColor(set.getValueTextColor(i));
            canvas.drawText(label, mCircle.centerX() + (float) (r * Math.cos(mid)), mCircle.centerY() + (float) (r * Math.sin(mid)), mValuePaint);
            start += sweep;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || isEmpty()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            layoutCircle();
            float dx = event.getX() - mCircle.centerX(), dy = event.getY() - mCircle.centerY();
            int index = Math.hypot(dx, dy) > mCircle.width() / 2f ? -1
                    : getIndexForAngle((float) Math.toDegrees(Math.atan2(dy, dx)) + 90f);
            highlightValue(index < 0 ? null : new Highlight(index, 0), true);
        }
        return true;
    }
}
