/*
 * Marker for the mood chart. It shows the day label found by the point's x index and the mood
 * value rounded to a whole number. It is drawn above the point and shifted left when it would run
 * past the right edge.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zenrilor.R;

import java.util.List;

/**
 * The marker of the mood chart: the day and the mood value of the selected point, drawn above the
 * point and kept inside the chart's right edge.
 */
public class MoodMarker extends MarkerView {

    private final List<String> xVals;
    private final float contentRight;
    private final TextView date;
    private final TextView value;

    public MoodMarker(Context context, int layoutResource, List<String> xVals, float contentRight) {
        super(context, layoutResource);
        this.xVals = xVals;
        this.contentRight = contentRight;
        date = findViewById(R.id.marker_date);
        value = findViewById(R.id.marker_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int i = e.getXIndex();
        date.setText(i >= 0 && i < xVals.size() ? xVals.get(i) : "");
        // Math.round gives the nearest whole number, so 6.6 is shown as 7.
        value.setText(getContext().getString(R.string.graph_marker_mood, Math.round(e.getVal())));
    }

    @Override
    public int getXOffset(float xpos) {
        // Centred on the point, unless that would cross the right edge of the content area.
        int half = getWidth() / 2;
        // For example, with width 100 and contentRight 500, a point at x 480 gives 530 > 500, so
        // the offset is -100 and the marker ends at the point; a point at x 300 gives -50.
        return xpos + half > contentRight ? -getWidth() : -half;
    }

    @Override
    public int getYOffset(float ypos) {
        // The full height upward puts the marker's bottom edge on the point.
        return -getHeight();
    }
}
