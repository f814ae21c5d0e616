/*
 * Exercises SearchAdapter on a cursor shaped like message-search results. It counts and binds
 * rows, and passes the tapped row's SearchData to the item click listener. Its static highlight
 * bolds each case-insensitive match of the query.
 */
package com.zenrilor.messaging.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {

    /** Rows as the SMS/MMS provider's search answers them (_id, thread_id, address, body, date). */
    private static MatrixCursor hits() {
        // The column names and order matter: the threadId, rowId and address asserted after the
        // tap come from the second row of this cursor.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "thread_id", "address", "body", "date"});
        c.addRow(new Object[]{11L, 3L, "+15550001", "Dinner at eight? dinner is on me", 1000L});
        c.addRow(new Object[]{12L, 7L, "+15550002", "No dinner plans", 2000L});
        return c;
    }

    /** The message hits of a search are listed, and a tap hands the hit (thread and row) on. */
    @Test
    public void searchHitsAreListedAndATapOpensTheirThread() {
        CAPreferences.init(RuntimeEnvironment.getApplication());
        CACompatActivity activity = Robolectric.buildActivity(CACompatActivity.class).setup().get();
        SearchAdapter adapter = new SearchAdapter(activity);
        List<SearchData> tapped = new ArrayList<>();
        // The listener records every SearchData it receives, so the size check also proves that
        // one tap gives exactly one call.
        adapter.setItemClickListener(new RecyclerCursorAdapter.ItemClickListener<SearchData>() {
            public void onItemClick(SearchData data, View view) { tapped.add(data); }
            public void onItemLongClick(SearchData data, View view) { }
        });
        adapter.changeCursor(hits());
        adapter.setQuery("dinner");
        assertEquals(2, adapter.getCount());

        SearchAdapter.SearchViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Position 1 binds the second cursor row, so the tap that follows must report thread 7,
        // row 12 and that row's address rather than the first row's values.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("No dinner plans", holder.body.getText().toString());
        holder.itemView.performClick();

        assertEquals(1, tapped.size());
        assertEquals(7L, tapped.get(0).threadId);
        assertEquals(12L, tapped.get(0).rowId);
        assertEquals("+15550002", tapped.get(0).address);
    }

    /** Every occurrence of the searched text is bold, whatever its case; no query leaves the text plain. */
    @Test
    public void everyOccurrenceOfTheQueryIsBold() {
        // The query is upper case while the text holds "Dinner" and "dinner", so two spans are
        // expected, covering characters 0 to 6 and 17 to 23.
        Spanned text = (Spanned) SearchAdapter.highlight("Dinner at eight? dinner is on me", "DINNER");
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, spans.length);
        for (StyleSpan span : spans) {
            assertEquals(Typeface.BOLD, span.getStyle());
            assertTrue(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equalsIgnoreCase("dinner"));
        }
        // An empty query must still return a Spanned, just with no bold spans, and a null text
        // yields an empty string instead of failing.
        Spanned plain = (Spanned) SearchAdapter.highlight("Dinner", "");
        assertEquals(0, plain.getSpans(0, plain.length(), StyleSpan.class).length);
        assertEquals("", SearchAdapter.highlight(null, "x").toString());
    }
}
