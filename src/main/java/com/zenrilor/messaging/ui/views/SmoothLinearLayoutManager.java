/*
 * Lays out rows top to bottom, not reversed, and answers a smooth-scroll request by handing the
 * target row to a new LinearSmoothScroller, so the list animates there. All other scrolling and
 * layout are left to LinearLayoutManager.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical LinearLayoutManager whose smoothScrollToPosition glides to the row instead of jumping. */
public class SmoothLinearLayoutManager extends LinearLayoutManager {

    public SmoothLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
