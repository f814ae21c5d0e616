/*
 * Builds an SMS cursor by hand and checks that the legacy adapter picks a row layout by message
 * type, binds body text and the delivery indicator, maps a date to a position and copes with a
 * removed cursor. Rows go through a MatrixCursor in MessageColumns.PROJECTION order, so the sms
 * helper must fill the same slots the adapter reads.
 */
package com.zenrilor.messaging.ui.messagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows of the older conversation screen and the popup reply, read from a thread's SMS/MMS cursor. */
@RunWith(RobolectricTestRunner.class)
public class MessageListAdapterLegacyTest {

    /** A row in MessageColumns.PROJECTION order (SMS columns filled, MMS columns empty). */
    private static Object[] sms(long id, String address, String body, long date, int type, int status) {
        Object[] row = new Object[MessageColumns.PROJECTION.length];
        // The date is written into both index 5 and index 6, and type and status land at 8 and 9,
        // which are the values the test below varies from row to row.
        row[0] = "sms"; row[1] = id; row[2] = 7L; row[3] = address; row[4] = body; row[5] = date; row[6] = date;
        row[7] = 1; row[8] = type; row[9] = status; row[10] = 0; row[11] = 0;
        for (int i = 12; i < row.length; i++) row[i] = 0;
        return row;
    }

    @Test
    public void receivedAndSentRowsShowTheirTextDeliveryAndFindTheirPlaceByDate() {
        CACompatActivity activity = Robolectric.buildActivity(CACompatActivity.class).setup().get();
        CAPreferences.init(activity);
        MatrixCursor cursor = new MatrixCursor(MessageColumns.PROJECTION);
        cursor.addRow(sms(11, "5551234", "Are we still on?", 1_000L, 1, -1));
        cursor.addRow(sms(12, "5551234", "Yes, at eight", 2_000L, 2, 0));
        cursor.addRow(sms(13, "5551234", "", 3_000L, 5, -1));
        MessageListAdapterLegacy adapter = new MessageListAdapterLegacy(activity, cursor);

        // A type 1 row (received) takes view type 0 and a type 2 row (sent) takes view type 1, so
        // each holder below is created with the layout its row needs.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        FrameLayout parent = new FrameLayout(activity);
        MessageListViewHolderLegacy received = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(received, 0);
        assertEquals("Are we still on?", received.SMSBodyText.getText().toString());
        assertEquals(View.GONE, received.mDeliveredIndicator.getVisibility());
        MessageListViewHolderLegacy sent = adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(sent, 1);
        assertEquals(View.VISIBLE, sent.mDeliveredIndicator.getVisibility());
        // Rebinding the sent holder to the third row, type 5 with an empty body, must hide the
        // body text and show the delivery text instead.
        adapter.onBindViewHolder(sent, 2);
        assertEquals(View.GONE, sent.SMSBodyText.getVisibility());
        assertEquals(View.VISIBLE, sent.SMSdeliveryText.getVisibility());

        // The dates are 1000, 2000 and 3000. 1500 falls between the first two and is expected at
        // index 1, and 9000, later than every row, is expected at the last index, 2.
        assertEquals(1, adapter.getPositionWithDate(1_500L));
        assertEquals(2, adapter.getPositionWithDate(9_000L));
        // With the cursor taken away, getItem must answer null rather than fail.
        adapter.changeCursor(null);
        assertNull(adapter.getItem(0));
    }
}
