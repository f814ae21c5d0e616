/*
 * Formats chart values as a number followed by " %", leaving any value of 5 or less without a
 * label.
 */
package com.zenrilor.poll;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomPercentFormatter extends PercentFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        // A value of exactly 5 gets an empty label, while 5.1 goes through the inherited mFormat.
        if (value <= 5)
            return ("");
        else
            return mFormat.format(value) + " %";
    }
}
