/*
 * Copies the row's values when it is built, so it stays valid after the cursor moves on.
 */
package com.zenrilor.messaging.ui.search;

import android.database.Cursor;

/**
 * One hit of the message search (a row of the SMS/MMS provider's search cursor): the message's row
 * id, its thread, sender address, text and date.
 */
public class SearchData {
    public long rowId;
    public long threadId;
    public String address;
    public String body;
    public long date;

    /** Reads the row the cursor stands on; columns it lacks keep their defaults. */
    public SearchData(Cursor cursor) {
        int i;
        // getColumnIndex gives -1 for a missing column. For example, a cursor with no "date"
        // leaves date at 0, which SearchAdapter shows as blank.
        if ((i = cursor.getColumnIndex("_id")) >= 0) rowId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("thread_id")) >= 0) threadId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("address")) >= 0) address = cursor.getString(i);
        if ((i = cursor.getColumnIndex("body")) >= 0) body = cursor.getString(i);
        if ((i = cursor.getColumnIndex("date")) >= 0) date = cursor.getLong(i);
    }
}
