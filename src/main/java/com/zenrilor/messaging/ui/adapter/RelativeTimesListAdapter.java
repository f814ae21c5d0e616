package com.zenrilor.messaging.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;

import java.util.List;

/**
 * The relative delays of the advanced composer panel ("5 minutes", "1 hour", ...) in a spinner:
 * the chosen one in the theme colour, the dropdown rows on a darkened theme background in the
 * app font.
 */
public class RelativeTimesListAdapter extends ArrayAdapter<String> {
    private final Context context;

    public RelativeTimesListAdapter(Context context, int resource, List<String> times) {
        super(context, resource, times);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(ThemeManager.getColor());
        textView.setTypeface(FontManager.getFont(context));
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(ThemeManager.getTextOnColorPrimary());
        textView.setTypeface(FontManager.getFont(context));
        textView.setBackgroundColor(ColorUtils.doubleDarken(ThemeManager.getColor()));
        return textView;
    }
}
