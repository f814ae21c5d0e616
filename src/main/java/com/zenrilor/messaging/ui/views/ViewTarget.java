/*
 * Places a showcase highlight over a view by measuring the view and the showcase in window
 * coordinates and subtracting one from the other. getPoint takes the centre of getBounds, so the
 * two always agree, and both are worked out again on every call.
 */
package com.zenrilor.messaging.ui.views;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.target.Target;

/**
 * A view a {@link SimpleShowCaseView} points at; its centre and bounds are given in the
 * showcase's own coordinates, so the hole lines up whatever the showcase's position on screen.
 */
public class ViewTarget implements Target {
    private final View view;
    private final Activity activity;
    private final View showcase;

    public ViewTarget(View view, Activity activity, View showcase) {
        this.view = view;
        this.activity = activity;
        this.showcase = showcase;
    }

    @Override
    public Point getPoint() {
        Rect b = getBounds();
        return new Point(b.centerX(), b.centerY());
    }

    @Override
    public Rect getBounds() {
        int[] target = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(target);
        // The showcase is the preferred origin, then the activity's decor view; with neither, the
        // origin stays (0, 0) and the bounds are plain window coordinates.
        if (showcase != null) {
            showcase.getLocationInWindow(origin);
        } else if (activity != null) {
            activity.getWindow().getDecorView().getLocationInWindow(origin);
        }
        // E.g. a view at (100, 300) in the window and a showcase at (0, 80) give left 100 and top
        // 220.
        int left = target[0] - origin[0];
        int top = target[1] - origin[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
