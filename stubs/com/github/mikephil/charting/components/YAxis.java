/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis: its range is the data's unless a minimum or maximum is set; calculate() settles it,
 * adding the top space (percent of the range) above the maximum; it may run top to bottom.
 */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean mInverted;
    private boolean mStartAtZero = true;
    private boolean mCustomMin;
    private boolean mCustomMax;
    private float mMin;
    private float mMax;
    private float mSpaceTop = 10f;
    public float mAxisMinimum;
    public float mAxisMaximum;

    public void setInverted(boolean inverted) { mInverted = inverted; }
    public boolean isInverted() { return mInverted; }
    public void setStartAtZero(boolean startAtZero) { mStartAtZero = startAtZero; }
    public void setAxisMinValue(float min) { mCustomMin = true; mMin = min; }
    public void setAxisMaxValue(float max) { mCustomMax = true; mMax = max; }
    public void setSpaceTop(float percent) { mSpaceTop = percent; }

    /** Settles the axis range from the data's minimum and maximum and the values set. */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library's YAxis, which also keeps a bottom space (10 percent by default),
        // only the top gets extra room here. For example, data from 5 to 5 starting at zero gives
        // a range from 0 to 5 + 5 × 10/100 = 5.5.
        float min = mCustomMin ? mMin : (mStartAtZero ? Math.min(0f, dataMin) : dataMin);
        float max = mCustomMax ? mMax : dataMax;
        float range = Math.abs(max - min);
        if (range == 0f) { max += 1f; min -= 1f; range = 2f; }
        mAxisMinimum = min;
        mAxisMaximum = mCustomMax ? max : max + range / 100f * mSpaceTop;
    }
}
