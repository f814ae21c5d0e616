/*
 * Contract for a string-to-string transformation that FormatterFactory chains.
 */
package com.zenrilor.messaging.utils.formatter;

public interface Formatter {
    String format(String value);
}
