/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** The bars of one data set. */
public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }
}
