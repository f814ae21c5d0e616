/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

/** The x labels and line of a line chart. */
public class LineData extends ChartData<LineDataSet> {
    public LineData(List<String> xVals, LineDataSet dataSet) {
        super(xVals, new java.util.ArrayList<>(Collections.singletonList(dataSet)));
    }
}
