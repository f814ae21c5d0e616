/*
 * Gives a list view a theme-coloured scrollbar thumb, drawn as a rounded 4 by 48 dp bar over the
 * content.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.AbsListView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.Units;

/**
 * Themes the app's list views.
 */
public class ListviewHelper {

    /** Draws the list's scrollbar thumb as a thin rounded bar in the theme colour. */
    public static void applyCustomScrollbar(Context context, AbsListView listView) {
        // Null arguments make the call do nothing rather than fail.
        if (context == null || listView == null) return;
        GradientDrawable thumb = new GradientDrawable();
        thumb.setColor(ThemeManager.getColor());
        thumb.setCornerRadius(Units.dpToPx(context, 2));
        thumb.setSize(Units.dpToPx(context, 4), Units.dpToPx(context, 48));
        // The thumb setter exists only from API 29; older devices keep the default thumb but still
        // get the overlay style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setVerticalScrollbarThumbDrawable(thumb);
        }
        // Inside overlay draws the bar over the items without reserving padding for it.
        listView.setScrollBarStyle(AbsListView.SCROLLBARS_INSIDE_OVERLAY);
    }
}
