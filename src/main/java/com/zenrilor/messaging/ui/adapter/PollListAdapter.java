/*
 * Shows poll choices in a spinner, each row holding one choice's text. getView reuses rows through
 * a ViewHolder kept in the row's tag. The drop-down rows get the app font, a two-line limit and a
 * darkened theme background, and each one registers a callback for the background preference.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.views.CATextView;

import java.util.ArrayList;

public class PollListAdapter extends ArrayAdapter<Choices> {

    private final Context context;
    /**
     * The same list given to ArrayAdapter, so the superclass's getCount and getItem here read the
     * same items.
     */
    private final ArrayList<Choices> items;

    public PollListAdapter(Context context, ArrayList<Choices> items) {
        super(context, R.layout.view_spinner_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Stored as the row's tag so that a reused row skips findViewById.
     */
    static class ViewHolder {
        CATextView textView;
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent)
    {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater
                    .inflate(R.layout.view_spinner_item, parent, false);

            holder.textView = (CATextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind so that new and reused rows alike match ThemeManager's current text
        // color.
        holder.textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.textView.setText(items.get(position).getChoiceText());

        return convertView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Choices getItem(int position) {
        return this.items.get(position);
    }

    @Override
        public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                // 1. Access the TextView
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                // super.getDropDownView gets no field id from the constructor, so the whole row
                // must be a TextView for this cast to hold.
                textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                textView.setBackgroundColor(ThemeManager.getBackgroundColor());
                textView.setTypeface(FontManager.getFont(context));
                textView.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));
                // Lifts any single-line limit so that a long choice wraps, up to two lines.
                textView.setSingleLine(false);
                textView.setMaxLines(2);
                // The same line settings are applied again once the view runs this posted task.
                textView.post(() -> {
                    textView.setSingleLine(false);
                    textView.setMaxLines(2);
                });

                // The callback, registered with this adapter under CAPreference.BACKGROUND, sets
                // this row's text color and the plain ThemeManager background color.
                LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
                    textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                    textView.setBackgroundColor(ThemeManager.getBackgroundColor());
                });

                return textView;
            }
}
