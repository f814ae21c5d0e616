/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), which no registry here serves:
 * only the members the app calls; charts are plain views that hold their data and draw it simply.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** The view a chart shows at the selected entry, built from a layout and filled for each entry. */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Fills the marker for the selected entry. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Where the marker's left edge sits relative to the entry's x position. */
    public abstract int getXOffset(float xpos);

    /** Where the marker's top edge sits relative to the entry's y position. */
    public abstract int getYOffset(float ypos);
}
