/*
 * Seeds MeiMessagesDBHelper with one message given as a JSON array and opens MeiMessagesActivity.
 * It checks that the RecyclerView shows that message's text and that the delete-all menu item then
 * leaves the adapter empty. The table is cleared first so the expected count of one covers only
 * this test's row.
 */
package com.zenrilor.messaging.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Mei messages screen lists the stored Mei messages; delete all empties it. */
@RunWith(RobolectricTestRunner.class)
public class MeiMessagesActivityTest {

    @Test
    public void showsTheStoredMeiMessagesAndDeletesThemAll() {
        CAPreferences.init(RuntimeEnvironment.getApplication());
        MeiMessagesDBHelper.getInstance(RuntimeEnvironment.getApplication()).deleteAllData();
        MeiMessagesDBHelper.getInstance(RuntimeEnvironment.getApplication()).generateToTestMeiMessage("5551234",
                "[{\"display_timestamp\":0,\"mei_message_id\":41,\"mei_message_text\":\"Sam seems like a night owl, right?\","
                        + "\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\"}]");

        MeiMessagesActivity screen = Robolectric.buildActivity(MeiMessagesActivity.class).setup().get();

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Measuring and laying out the list by hand makes the RecyclerView bind its first row,
        // which getChildAt(0) needs.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView text = list.getChildAt(0).findViewById(R.id.tv_message_text);
        assertEquals("Sam seems like a night owl, right?", text.getText().toString());

        shadowOf(screen).clickMenuItem(R.id.mei_message_delete_all);
        // The count is read straight after the menu click, so the deletion must reach the adapter
        // before the menu handler returns.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
