/*
 * An ArrayAdapter over the caller's list of response strings, which it edits in place. Each row's
 * text field writes back to the list slot of the position the row currently shows. Rows are
 * recycled, so each row keeps one watcher and a holder position that getView updates.
 */
package com.zenrilor.messaging.ui.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor of Mei's quick responses: one numbered text field per response, empty ones to fill
 * in. What is typed is kept in the list at once; getResponses hands back the filled ones.
 */
public class MEIResponseAdapter extends ArrayAdapter<String> {

    private final int mLayout;
    /**
     * The same list object the ArrayAdapter shows, not a copy, so edits reach the caller's list.
     */
    private final List<String> mResponses;

    public MEIResponseAdapter(Context context, int layout, List<String> responses) {
        super(context, layout, responses);
        mLayout = layout;
        mResponses = responses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its views and a single text watcher, and a recycled row reuses both
        // through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
            holder = new ViewHolder();
            holder.mResponseIndex = convertView.findViewById(R.id.response_index);
            holder.mResponse = convertView.findViewById(R.id.response);
            // The watcher reads the position from the holder, because a recycled row later shows
            // another position.
            final ViewHolder rowHolder = holder;
            holder.mResponse.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The bound check skips writes past the end of the list, for example when a
                    // row still holds a position the list no longer has.
                    if (rowHolder.position < mResponses.size()) mResponses.set(rowHolder.position, s.toString());
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position is set before the text, so the watcher writes the new row's text to its own slot.
        holder.position = position;
        // Numbering starts at 1, so position 0 reads as response 1 in the mei_response_index
        // format.
        holder.mResponseIndex.setText(getContext().getString(R.string.mei_response_index, position + 1));
        holder.mResponse.setText(mResponses.get(position));
        return convertView;
    }

    /** The responses that hold text, trimmed. */
    public List<String> getResponses() {
        List<String> filled = new ArrayList<>();
        for (String response : mResponses) {
            // Entries that are null or only whitespace are dropped: [" Hi ", "  ", null] gives
            // ["Hi"].
            if (response != null && !response.trim().isEmpty()) filled.add(response.trim());
        }
        return filled;
    }
}
