/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries with the colours they are drawn in. */
public abstract class DataSet<T extends Entry> {
    protected List<T> mValues;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private List<Integer> mValueTextColors = new ArrayList<>();

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<>() : values;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
    }

    public List<T> getYVals() { return mValues; }

    public int getEntryCount() { return mValues.size(); }

    public String getLabel() { return mLabel; }

    public List<Integer> getColors() { return mColors; }

    public void setColors(List<Integer> colors) { mColors = colors; }
    /** One colour for every entry. */
    public void setColor(int color) { mColors = new ArrayList<>(); mColors.add(color); }
    private boolean mDrawValues = true;
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }

    /** The colour of entry i; the colours repeat when there are fewer than entries. */
    public int getColor(int i) { return mColors.get(i % mColors.size()); }

    public void setValueTextColors(List<Integer> colors) { mValueTextColors = colors; }

    public int getValueTextColor(int i) {
        return mValueTextColors.isEmpty() ? 0xFF000000 : mValueTextColors.get(i % mValueTextColors.size());
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T e : mValues) min = Math.min(min, e.getVal());
        return mValues.isEmpty() ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T e : mValues) max = Math.max(max, e.getVal());
        return mValues.isEmpty() ? 0f : max;
    }

    /** The sum of all values, which a pie uses to size its slices. */
    public float getYValueSum() {
        float sum = 0f;
        for (T e : mValues) sum += e.getVal();
        return sum;
    }

    /** The entry at x index, or null. */
    public T getEntryForXIndex(int xIndex) {
        for (T e : mValues) if (e.getXIndex() == xIndex) return e;
        return null;
    }
}
