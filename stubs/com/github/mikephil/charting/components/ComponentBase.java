/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** Offsets, text colour and typeface shared by a chart's parts. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mXOffset = 5f;
    protected float mYOffset = 5f;
    protected Typeface mTypeface;
    protected int mTextColor = 0xFF000000;

    public boolean isEnabled() { return mEnabled; }

    /**
     * Nothing here reads this flag, so a disabled axis still draws its line, unlike
     * MPAndroidChart, which then skips it.
     */
    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public float getXOffset() { return mXOffset; }

    public void setXOffset(float xOffset) { mXOffset = xOffset; }

    public float getYOffset() { return mYOffset; }

    public void setYOffset(float yOffset) { mYOffset = yOffset; }

    public Typeface getTypeface() { return mTypeface; }

    public void setTypeface(Typeface tf) { mTypeface = tf; }

    public int getTextColor() { return mTextColor; }

    public void setTextColor(int color) { mTextColor = color; }
}
