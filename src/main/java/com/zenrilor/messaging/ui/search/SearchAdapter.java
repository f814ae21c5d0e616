/*
 * Shows message search hits from a cursor in a RecyclerView. Each bind reads the row at its
 * position into a SearchData, looks up the sender's contact and bolds the current query in the
 * body through highlight. setQuery rebinds every row, so the bold marks follow a new query.
 */
package com.zenrilor.messaging.ui.search;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.views.CATextView;

import java.util.Locale;

/**
 * The message hits of a search: sender, text with the searched words in bold, and date. A tap hands
 * the hit to the item click listener.
 */
public class SearchAdapter extends RecyclerCursorAdapter<SearchAdapter.SearchViewHolder, SearchData> {

    /**
     * Never null, because setQuery maps null to an empty string, and an empty query bolds nothing.
     */
    private String mQuery = "";

    public SearchAdapter(CACompatActivity context) {
        super(context);
    }

    public void setQuery(String query) {
        mQuery = query == null ? "" : query;
        notifyDataSetChanged();
    }

    public int getCount() {
        return getItemCount();
    }

    @Override
    public SearchData getItem(int position) {
        // This moves the shared cursor, so the SearchData copies the row's values rather than
        // keeping a live row.
        mCursor.moveToPosition(position);
        return new SearchData(mCursor);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search, parent, false);
        return new SearchViewHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        SearchData data = getItem(position);
        holder.mData = data;
        // The holder gets the adapter's listener on every bind, so a listener set later reaches
        // rows bound after it.
        holder.mClickListener = mItemClickListener;

        // With no address there is no contact lookup; otherwise the contact's name is shown, or
        // the raw address when no contact is found.
        Contact contact = data.address == null ? null : Contact.get(data.address, true, true);
        holder.name.setText(contact != null ? contact.getName() : data.address);
        holder.body.setText(highlight(data.body, mQuery));
        // A date of 0 or less, such as when the cursor lacks a date column, shows blank; any other
        // date shows as relative time, like "5 minutes ago".
        holder.date.setText(data.date > 0 ? DateUtils.getRelativeTimeSpanString(data.date) : "");
        holder.name.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.body.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        holder.date.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
    }

    /** Sets every occurrence of the query in the text in bold, ignoring case. */
    static CharSequence highlight(String text, String query) {
        if (text == null) return "";
        SpannableString spannable = new SpannableString(text);
        // An empty query returns the text with no styling.
        if (TextUtils.isEmpty(query)) return spannable;
        // Both strings are lowercased in the default locale so that matching ignores case, and the
        // spans use offsets in the lowercased text.
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerQuery.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the end of each match, so matches never overlap: "aaa" with
            // the query "aa" bolds only 0..2.
            start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
        }
        return spannable;
    }

    /**
     * Holds the row's three text views; its data and click listener are set on each bind.
     */
    public static class SearchViewHolder extends ClickyViewHolder<SearchData> {
        final CATextView name;
        final CATextView body;
        final CATextView date;

        SearchViewHolder(CACompatActivity context, View itemView) {
            super(context, itemView);
            name = itemView.findViewById(R.id.search_item_name);
            body = itemView.findViewById(R.id.search_item_body);
            date = itemView.findViewById(R.id.search_item_date);
        }
    }
}
