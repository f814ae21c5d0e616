/*
 * Reports whether a cursor is non-null and still open, so it can be read.
 */
package com.zenrilor.messaging.utils;

import android.database.Cursor;

public class CursorUtils {

    public static boolean isValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }
}
