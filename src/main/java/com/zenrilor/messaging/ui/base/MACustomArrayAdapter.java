/*
 * Recolours each row that ArrayAdapter builds before handing it back. The closed view and the
 * drop-down rows both get the theme's primary text colour, and only drop-down rows also get the
 * theme background.
 */
package com.zenrilor.messaging.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrilor.ThemeManager;

import java.util.List;

/**
 * An ArrayAdapter whose rows, shown and dropped down, take the theme's text and background
 * colours, so a spinner reads on the app's light and dark themes alike.
 */
public class MACustomArrayAdapter<T> extends ArrayAdapter<T> {

    public MACustomArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return theme(super.getView(position, convertView, parent), false);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return theme(super.getDropDownView(position, convertView, parent), true);
    }

    /**
     * Colours are read from ThemeManager on every call, so a recycled convertView takes the
     * current theme too; a row whose root is not a TextView gets only the drop-down background.
     */
    private View theme(View view, boolean dropDown) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        }
        if (dropDown) view.setBackgroundColor(ThemeManager.getBackgroundColor());
        return view;
    }
}
