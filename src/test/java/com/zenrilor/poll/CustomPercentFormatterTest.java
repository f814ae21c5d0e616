/*
 * Checks the formatter's cut-off: a value of exactly 5 gets an empty label, while 12.5 is printed
 * with one decimal place and a spaced percent sign.
 */
package com.zenrilor.poll;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The results pie labels only slices big enough to read. */
public class CustomPercentFormatterTest {
    @Test
    public void slicesOfFivePercentOrLessGetNoLabel() {
        CustomPercentFormatter f = new CustomPercentFormatter();
        assertEquals("", f.getFormattedValue(5f, null, 0, null));
        assertEquals("12.5 %", f.getFormattedValue(12.5f, null, 0, null));
    }
}
