/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.components;

/** A line across the chart at one value, solid or dashed. */
public class LimitLine extends ComponentBase {
    private final float mLimit;
    private int mLineColor = 0xFFED5B5B;
    private float[] mDash;

    public LimitLine(float limit) { mLimit = limit; }

    public float getLimit() { return mLimit; }
    public void setLineColor(int color) { mLineColor = color; }
    public int getLineColor() { return mLineColor; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDash = new float[]{lineLength, spaceLength, phase};
    }

    /** Line length, gap length and phase, or null for a solid line. */
    public float[] getDash() { return mDash; }
}
