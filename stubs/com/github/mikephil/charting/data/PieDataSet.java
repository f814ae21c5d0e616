/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie. */
public class PieDataSet extends DataSet<Entry> {
    private float mSliceSpace = 0f;
    private float mShift = 18f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public float getSliceSpace() { return mSliceSpace; }

    /**
     * The clamped space is kept in dp here, while the library converts it to pixels. The selection
     * shift below is likewise stored as given, where the library converts it.
     */
    public void setSliceSpace(float spaceDp) { mSliceSpace = Math.max(0f, Math.min(20f, spaceDp)); }

    public float getSelectionShift() { return mShift; }

    public void setSelectionShift(float shift) { mShift = shift; }
}
