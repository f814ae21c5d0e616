/*
 * Defines the column lists used to query the message provider and a holder of column positions for
 * reading the rows back. The two long projections share the same first 25 columns, and only the
 * larger one appends the subscription id; getProjectionForUri picks between them by whether the
 * URI supports subscription ids. ColumnsMap either assumes those fixed positions or looks each
 * name up in a cursor, and callers then read cells through its fields.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.provider.Telephony.TextBasedSmsColumns;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.utils.CustomUriIdSubscriptionChecker;

public class MessageColumns {

    // The projection to use when querying the provider for message contents.
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION = new String[]{
            "transport_type",
            // Message contents
            BaseColumns._ID,
            "thread_id",
            TextBasedSmsColumns.ADDRESS,
            TextBasedSmsColumns.BODY,
            TextBasedSmsColumns.DATE,
            TextBasedSmsColumns.DATE_SENT,
            TextBasedSmsColumns.READ,
            TextBasedSmsColumns.TYPE,
            TextBasedSmsColumns.STATUS,
            TextBasedSmsColumns.LOCKED,
            TextBasedSmsColumns.ERROR_CODE,

            // Columns from MMS table:
            "sub",
            "sub_cs",
            "date",
            "date_sent",
            "read",
            "m_type",
            "msg_box",
            "d_rpt",
            "rr",
            "err_type",
            "locked",
            "st",
            "text_only",


    };
    /**
     * Identical to PROJECTION up to index 24, with the subscription id at index 25. "date",
     * "date_sent", "read" and "locked" each appear twice: at 5, 6, 7 and 10 for SMS, and again at
     * 14, 15, 16 and 22 for MMS. The suppression is needed because SUBSCRIPTION_ID is an API 22
     * constant inlined at compile time.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION_API22 = new String[] {
            "transport_type",
            // Message contents
            BaseColumns._ID,
            "thread_id",
            TextBasedSmsColumns.ADDRESS,
            TextBasedSmsColumns.BODY,
            TextBasedSmsColumns.DATE,
            TextBasedSmsColumns.DATE_SENT,
            TextBasedSmsColumns.READ,
            TextBasedSmsColumns.TYPE,
            TextBasedSmsColumns.STATUS,
            TextBasedSmsColumns.LOCKED,
            TextBasedSmsColumns.ERROR_CODE,

            // Columns from MMS table:
            "sub",
            "sub_cs",
            "date",
            "date_sent",
            "read",
            "m_type",
            "msg_box",
            "d_rpt",
            "rr",
            "err_type",
            "locked",
            "st",
            "text_only",

            Telephony.Sms.SUBSCRIPTION_ID

    };

    /**
     * A two-column projection with _id at 0 and read at 1, whose positions do not match the
     * ColumnsMap defaults.
     */
    public static final String[] PROJECTION_NEW = new String[] {
            BaseColumns._ID,
            Sms.READ
    };

    /*
     * Return correct projection array for URI.
     *
     * URIs that can't use a subscription ID get the projection without the SUBSCRIPTION_ID
     * column, so use this method instead of referring to the static
     * MessageColumns.PROJECTION directly.
     *
     * Calling code that refers directly to the indices will continue to work since the
     * subscription ID column is appended at the end.
     */
    public static String[] getProjectionForUri(Uri uri) {
        // A null URI gets the base projection without consulting the checker, while any other URI
        // needs MessagingApp.application to be set, because the checker is built from its
        // application context.
        return (uri == null) ? PROJECTION : (!CustomUriIdSubscriptionChecker.getInstance(MessagingApp.application.getApplicationContext(), uri).canUseSubscriptionId()) ? PROJECTION : PROJECTION_API22;
    }
    

    /**
     * Plain holder of column positions whose public fields are mutable, and nothing checks that
     * they match the cursor they are used with.
     */
    public static class ColumnsMap {
        private final String TAG = ColumnsMap.class.getSimpleName();
        private final boolean DEBUG = false;

        // Column indexes
        public int mColumnMsgId;
        public int mColumnSmsAddress;
        public int mColumnSmsBody;
        public int mColumnSmsDate;
        public int mColumnSmsDateSent;
        public int mColumnSmsType;
        public int mColumnSmsStatus;
        public int mColumnSmsLocked;
        public int mColumnSmsErrorCode;
        public int mColumnMmsSubject;
        public int mColumnMmsSubjectCharset;
        public int mColumnMmsMessageType;
        public int mColumnMmsMessageBox;
        public int mColumnMmsDeliveryReport;
        public int mColumnMmsReadReport;
        public int mColumnMmsErrorType;
        public int mColumnMmsLocked;
        public int mColumnMmsStatus;
        public int mColumnMmsTextOnly;
        public int mColumnMmsDate;
        public int mColumnMsgType;
        /**
         * Index 25 exists only in rows queried with PROJECTION_API22.
         */
        public int mColumnSubscriptionId;

        /**
         * Positions follow the projection order, so thread_id (2), the first read (7) and the
         * second date_sent and read (15, 16) get no field, and the MMS date takes index 14.
         */
        public ColumnsMap() {
            //  Initialize the map with the default column indexes of the projection.
            mColumnMsgType = 0;
            mColumnMsgId = 1;
            mColumnSmsAddress = 3;
            mColumnSmsBody = 4;
            mColumnSmsDate = 5;
            mColumnSmsDateSent = 6;
            mColumnSmsType = 8;
            mColumnSmsStatus = 9;
            mColumnSmsLocked = 10;
            mColumnSmsErrorCode = 11;

            // MMS positions start at 12, right after the twelve leading columns 0 to 11.
            mColumnMmsSubject = 12;
            mColumnMmsSubjectCharset = 13;
            mColumnMmsMessageType = 17;
            mColumnMmsMessageBox = 18;
            mColumnMmsDeliveryReport = 19;
            mColumnMmsReadReport = 20;
            mColumnMmsErrorType = 21;

            mColumnMmsLocked = 22;
            mColumnMmsStatus = 23;
            mColumnMmsTextOnly = 24;
            mColumnMmsDate = 14;
            mColumnSubscriptionId = 25;
        }

        /**
         * Each lookup is independent, so a missing name affects only its own field. A field not
         * found here keeps Java's default 0, which is the transport_type position rather than "not
         * found".
         */
        @SuppressLint("InlinedApi")
        public ColumnsMap(Cursor cursor) {
            //  Initialize the column indexes; missing columns are skipped.
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException for an unknown name, and
                // each empty catch swallows it.
                mColumnMsgType = cursor.getColumnIndexOrThrow("transport_type");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMsgId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsAddress = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.ADDRESS);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsBody = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.BODY);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsDate = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.DATE);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsDateSent = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.DATE_SENT);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsType = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.TYPE);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsStatus = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.STATUS);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsLocked = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.LOCKED);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnSmsErrorCode = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.ERROR_CODE);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsSubject = cursor.getColumnIndexOrThrow("sub");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsSubjectCharset = cursor.getColumnIndexOrThrow("sub_cs");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsMessageType = cursor.getColumnIndexOrThrow("m_type");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsMessageBox = cursor.getColumnIndexOrThrow("msg_box");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsDeliveryReport = cursor.getColumnIndexOrThrow("d_rpt");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsReadReport = cursor.getColumnIndexOrThrow("rr");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsErrorType = cursor.getColumnIndexOrThrow("err_type");
            } catch (IllegalArgumentException e) {
            }
            try {
                // This looks up the same "locked" name as mColumnSmsLocked, so both fields receive
                // whatever single position the cursor returns for it.
                mColumnMmsLocked = cursor.getColumnIndexOrThrow(TextBasedSmsColumns.LOCKED);
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsStatus = cursor.getColumnIndexOrThrow("st");
            } catch (IllegalArgumentException e) {
            }
            try {
                mColumnMmsTextOnly = cursor.getColumnIndexOrThrow("text_only");
            } catch (IllegalArgumentException e) {
            }
            try {
                // getColumnIndex returns -1 for a missing column instead of throwing, so this
                // field becomes -1 when "date" is absent. The name is also the one looked up for
                // mColumnSmsDate, so both get the same position.
                mColumnMmsDate = cursor.getColumnIndex("date");
            } catch (IllegalArgumentException e) {
            }
            try {
                // The same -1 rule applies, and cursors built from the base PROJECTION have no
                // subscription column, so this is -1 for them.
                mColumnSubscriptionId = cursor.getColumnIndex(Sms.SUBSCRIPTION_ID);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
