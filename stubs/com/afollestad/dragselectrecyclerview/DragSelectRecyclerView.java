/*
 * Stand-in for drag-select-recyclerview 1.x (com.afollestad.dragselectrecyclerview, served only by
 * JCenter; Maven Central has the 2.x API under other names): a RecyclerView in which, once drag
 * selection is started at a row, moving the finger over rows selects every row between that first
 * row and the one under the finger; lifting the finger ends it.
 */
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragSelectRecyclerView extends RecyclerView {
    private boolean dragSelectActive;
    private int initialSelection = -1;
    private int lastMin = -1;
    private int lastMax = -1;

    public DragSelectRecyclerView(Context context) {
        super(context);
    }

    /**
     * Reads nothing from attrs, unlike the library's view, which takes its auto-scroll settings
     * there.
     */
    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private IDragSelectAdapter dragAdapter() {
        Adapter<?> adapter = getAdapter();
        return adapter instanceof IDragSelectAdapter ? (IDragSelectAdapter) adapter : null;
    }

    /** Starts (or stops) a drag selection at a row; the row itself is selected at once. */
    public boolean setDragSelectActive(boolean active, int initialSelection) {
        IDragSelectAdapter adapter = dragAdapter();
        if (active && (adapter == null || !adapter.isIndexSelectable(initialSelection))) {
            dragSelectActive = false;
            return false;
        }
        dragSelectActive = active;
        this.initialSelection = active ? initialSelection : -1;
        lastMin = lastMax = this.initialSelection;
        if (active) adapter.setSelected(initialSelection, true);
        return active;
    }

    public boolean isDragSelectActive() {
        return dragSelectActive;
    }

    /** Selects the rows from the first one to the one under the finger, unselecting those left. */
    void selectUpTo(int index) {
        IDragSelectAdapter adapter = dragAdapter();
        if (adapter == null || index == NO_POSITION) return;
        int min = Math.min(initialSelection, index);
        int max = Math.max(initialSelection, index);
        for (int i = Math.min(min, lastMin); i <= Math.max(max, lastMax); i++) {
            if (i < 0 || i >= adapter.getItemCount() || !adapter.isIndexSelectable(i)) continue;
            adapter.setSelected(i, i >= min && i <= max);
        }
        lastMin = min;
        lastMax = max;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!dragSelectActive) return super.dispatchTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            dragSelectActive = false;
            return true;
        }
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child != null) selectUpTo(getChildAdapterPosition(child));
        return true;
    }
}
