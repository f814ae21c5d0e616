/*
 * Concatenates two arrays and builds the result reflectively, so the returned array has the
 * requested runtime component type.
 */
package com.zenrilor.messaging.utils;

import java.lang.reflect.Array;

public class ArrayUtils {
    private static Object[] EMPTY = new Object[0];

    private static Object[] sCache = new Object[73];

    /**
     * The elements of first come before those of second; for example, lengths 2 and 3 give a
     * length 5 array with second starting at index 2.
     */
    public static <T> T[] concat(Class<T> kind, T[] first, T[] second) {
        T[] ret = (T[]) Array.newInstance(kind, first.length + second.length);
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }
}
