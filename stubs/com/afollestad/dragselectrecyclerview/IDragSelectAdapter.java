/*
 * Stand-in for drag-select-recyclerview 1.x (com.afollestad.dragselectrecyclerview, served only by
 * JCenter; Maven Central has the 2.x API under other names): the adapter side of a drag selection.
 */
package com.afollestad.dragselectrecyclerview;

public interface IDragSelectAdapter {
    void setSelected(int index, boolean selected);

    boolean isIndexSelectable(int index);

    int getItemCount();
}
