/*
 * Runs a value through each registered formatter in array order, feeding each output into the
 * next.
 */
package com.zenrilor.messaging.utils.formatter;

public class FormatterFactory {

    private static final Formatter[] FORMATTERS = {
            new NumberToContactFormatter()
    };

    public static String format(String value) {
        for (Formatter formatter : FORMATTERS) {
            value = formatter.format(value);
        }
        return value;
    }
}
