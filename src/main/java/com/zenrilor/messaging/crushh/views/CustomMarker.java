/*
 * Marker for the balance chart. refreshContent looks up the day label and the history record by
 * the point's x index. It then either shows the user's and the contact's raw values for options
 * that keep a side each, or the signed plotted value. The offsets centre the marker on the point
 * horizontally and pin it to the top of the chart's content area.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zenrilor.R;
import com.zenrilor.messaging.crushh.models.GraphHistory;
import com.zenrilor.messaging.crushh.models.GraphHistoryRecord;

import java.util.List;
import java.util.Locale;

/**
 * The marker of the balance chart: the day of the selected point and, for the options that have
 * a side each, what the user and the contact did that day. It sits at the top of the chart's
 * content area, centred on the point, so it never hides the line.
 */
public class CustomMarker extends MarkerView {

    private final GraphHistory data;
    private final List<String> xVals;
    private final HistoryView.GraphOption option;
    /**
     * The y of the content area's top, in the same pixel coordinates as the ypos given to
     * getYOffset.
     */
    private final float contentTop;
    private final TextView date;
    private final TextView value;

    public CustomMarker(Context context, int layoutResource, GraphHistory data, List<String> xVals,
                        HistoryView.GraphOption option, float contentTop) {
        super(context, layoutResource);
        this.data = data;
        this.xVals = xVals;
        this.option = option;
        this.contentTop = contentTop;
        date = findViewById(R.id.marker_date);
        value = findViewById(R.id.marker_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int i = e.getXIndex();
        // An index outside xVals leaves the date blank rather than failing.
        date.setText(i >= 0 && i < xVals.size() ? xVals.get(i) : "");
        GraphHistoryRecord record = i >= 0 && i < data.size() ? data.get(i) : null;
        Float me = null;
        Float them = null;
        if (record != null) {
            switch (option) {
                case textLength:
                    me = record.getTextLengthMe();
                    them = record.getTextLengthThem();
                    break;
                case textCount:
                    me = record.getTextCountMe();
                    them = record.getTextCountThem();
                    break;
                case emojiCount:
                    me = record.getEmojiCountMe();
                    them = record.getEmojiCountThem();
                    break;
                case initiation:
                    me = record.getInitiationMe();
                    them = record.getInitiationThem();
                    break;
                case questionCount:
                    me = record.getQuestionCountMe();
                    them = record.getQuestionCountThem();
                    break;
                // Any other option leaves me as null, so the signed value is shown instead.
                default:
                    break;
            }
        }
        if (me != null) {
            value.setText(getContext().getString(R.string.graph_marker_me_them, format(me), format(them)));
        } else {
            // The plotted value is shifted by -1, so 0 is the balanced level: shown as +/- from it.
            value.setText(String.format(Locale.getDefault(), "%+.2f", e.getVal()));
        }
    }

    private static String format(float v) {
        // Whole values drop the decimals, so 3.0 shows as "3" while 2.5 shows as "2.5", using the
        // device locale's decimal mark.
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format(Locale.getDefault(), "%.1f", v);
    }

    @Override
    public int getXOffset(float xpos) {
        // A negative half width moves the marker left, so its middle sits on the point.
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // Pinned to the top of the content area, whatever the point's height.
        return (int) (contentTop - ypos);
    }
}
