/*
 * Null-tolerant closing of cursors, so callers need no checks of their own.
 */
package com.zenrilor.messaging.common;

import android.database.Cursor;

/** Cursor helpers. */
public class CursorUtil {

    /** Closes the cursor if it is open; a null one is fine. */
    public static void closeSilent(Cursor cursor) {
        // A null or already closed cursor is left alone, and an exception from close is swallowed.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // Already gone.
            }
        }
    }
}
