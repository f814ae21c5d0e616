/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

/** The x labels and bars of a bar chart. */
public class BarData extends ChartData<BarDataSet> {
    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, new java.util.ArrayList<>(Collections.singletonList(dataSet)));
    }
}
