/*
 * Tracks views, each with its own threshold, and decides on every pre-draw pass whether each shows
 * enough of its area. addView registers a view and hooks one pre-draw listener on a view tree
 * observer. Each pass runs check, which compares every view's state with the last one seen and,
 * when any differ, hands the listener the full visible and invisible lists. Views are held weakly,
 * so views dropped elsewhere leave on their own, and clear detaches the observer. All work shares
 * one Rect and runs on the UI thread.
 */
package com.zenrilor.messaging.common;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports which of the added views are on screen: a view counts as visible once at least its
 * minimum percentage of area shows. The views are checked before each draw of their window, and
 * the listener hears the visible and the invisible ones whenever that changes.
 */
public class VisibilityTracker {

    public interface VisibilityTrackerListener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    /**
     * Weak keys let views be collected without removeView; each value is the view's minimum
     * percentage.
     */
    private final Map<View, Integer> mTracked = new WeakHashMap<>();
    /**
     * Holds the state each view had at the last check. A missing entry makes the next check count
     * that view as changed.
     */
    private final Map<View, Boolean> mLastVisible = new WeakHashMap<>();
    private final Rect mRect = new Rect();
    private VisibilityTrackerListener mListener;
    private ViewTreeObserver mObserver;
    private final ViewTreeObserver.OnPreDrawListener mPreDraw = () -> {
        check();
        // Returning true lets the draw go on, since the tracker only watches.
        return true;
    };

    public void setVisibilityTrackerListener(VisibilityTrackerListener listener) {
        mListener = listener;
    }

    public void removeVisibilityTrackerListener() {
        mListener = null;
    }

    /** Tracks view; it counts as visible once minPercentageViewed percent of it shows. */
    public void addView(View view, int minPercentageViewed) {
        mTracked.put(view, minPercentageViewed);
        // Forgetting the old state makes the next check report this view, even if its visibility
        // has not changed.
        mLastVisible.remove(view);
        // One observer serves all views. It is taken from the first view added, and taken again
        // from a new view once the old observer is no longer alive.
        if (mObserver == null || !mObserver.isAlive()) {
            mObserver = view.getViewTreeObserver();
            mObserver.addOnPreDrawListener(mPreDraw);
        }
    }

    public void removeView(View view) {
        mTracked.remove(view);
        mLastVisible.remove(view);
    }

    /** True when at least minPercent of view's area is on screen. */
    public boolean isVisible(View view, int minPercent) {
        if (view == null || !view.isShown() || view.getWindowToken() == null) return false;
        if (!view.getGlobalVisibleRect(mRect)) return false;
        // Products are computed in long so that large views cannot overflow int.
        long total = (long) view.getWidth() * view.getHeight();
        if (total <= 0) return false;
        long shown = (long) mRect.width() * mRect.height();
        // The comparison avoids division. A 100 by 200 view with 100 by 100 showing gives 10000 ×
        // 100 against 50 × 20000, both 1000000, so it counts as visible at 50 percent but not at
        // 51.
        return shown * 100 >= (long) minPercent * total;
    }

    /** Checks every tracked view and tells the listener when any of them changed. */
    public void check() {
        List<View> visible = new ArrayList<>();
        List<View> invisible = new ArrayList<>();
        boolean changed = false;
        // The loop runs over a copy of the entries, so changes to the maps cannot disturb it.
        for (Map.Entry<View, Integer> e : new ArrayList<>(mTracked.entrySet())) {
            View view = e.getKey();
            if (view == null) continue;
            boolean now = isVisible(view, e.getValue());
            // A view with no earlier state compares unequal and so counts as a change.
            if (!Boolean.valueOf(now).equals(mLastVisible.get(view))) changed = true;
            mLastVisible.put(view, now);
            (now ? visible : invisible).add(view);
        }
        // The lists hold every tracked view, not only the ones that changed.
        if (changed && mListener != null) mListener.onVisibilityChanged(visible, invisible);
    }

    /** Stops tracking every view. */
    public void clear() {
        mTracked.clear();
        mLastVisible.clear();
        // Detaching the listener stops further checks, and a later addView hooks a new observer.
        if (mObserver != null && mObserver.isAlive()) mObserver.removeOnPreDrawListener(mPreDraw);
        mObserver = null;
    }
}
