/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The x labels and data sets of a chart. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected List<String> mXVals;
    protected List<T> mDataSets;
    private ValueFormatter mValueFormatter;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals == null ? new ArrayList<>() : xVals;
        mDataSets = dataSets == null ? new ArrayList<>() : dataSets;
    }

    public List<String> getXVals() { return mXVals; }

    public int getXValCount() { return mXVals.size(); }

    public List<T> getDataSets() { return mDataSets; }

    public int getDataSetCount() { return mDataSets.size(); }

    public T getDataSetByIndex(int index) { return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index); }

    public void setValueFormatter(ValueFormatter f) { mValueFormatter = f; }

    public ValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public float getValueTextSize() { return mValueTextSize; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; for (T s : mDataSets) s.setDrawValues(enabled); }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T s : mDataSets) min = Math.min(min, s.getYMin());
        return mDataSets.isEmpty() ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T s : mDataSets) max = Math.max(max, s.getYMax());
        return mDataSets.isEmpty() ? 0f : max;
    }
}
