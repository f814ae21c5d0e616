/*
 * Looks up the sender address of an MMS message in the Telephony MMS provider by querying that
 * message's addr sub-table. The Uri overload takes the message id from the last path segment and
 * delegates to the String overload, which returns the first non-empty From address or a localized
 * hidden-sender placeholder.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.text.TextUtils;

import com.zenrilor.R;

public class AddressUtils {
    public static String getFrom(final Context context, final Uri inUri) {
        final String id = inUri.getLastPathSegment();
        return getFrom(context, id);
    }

    public static String getFrom(final Context context, final String id) {
        final Uri.Builder builder = Mms.CONTENT_URI.buildUpon();
        builder.appendPath(id).appendPath("addr");
        // 137 is the PDU "From" address type
        final Cursor cursor = context.getContentResolver().query(
                builder.build(), new String[]{Addr.ADDRESS}, Addr.TYPE + "=" + 137 + " AND " +
                        Addr.MSG_ID + "=?", new String[]{id}, null
        );

        // This placeholder is returned when the query gives no cursor or no rows, or when every
        // matching address is empty.
        String addr = context.getString(R.string.hidden_sender_address);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final String from = cursor.getString(0);
                        if (!TextUtils.isEmpty(from)) {
                            addr = from;
                            // Stops at the first non-empty address, so later From rows are
                            // ignored.
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Runs even if reading a row throws, so the cursor is not leaked.
                cursor.close();
            }
        }
        return addr;
    }
}
