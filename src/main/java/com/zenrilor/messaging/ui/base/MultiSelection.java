/*
 * Keeps the selected items, keyed by id, in step with the multi-select flag. toggle adds or
 * removes an entry, turns the mode on with the first entry and off when the last one goes, and
 * reports each change to the optional listener.
 */
package com.zenrilor.messaging.ui.base;

import android.util.LongSparseArray;

/**
 * The items an adapter has selected in multi-select mode, kept by id; the listener hears of each
 * change. Shared by BaseListAdapter and RecyclerCursorAdapter.
 */
final class MultiSelection<T> {

    /**
     * Keys are item ids, so the same id can be selected only once; toggling it again removes it.
     */
    final LongSparseArray<T> items = new LongSparseArray<>();
    RecyclerCursorAdapter.MultiSelectListener listener;
    boolean multiSelectMode = false;

    boolean isSelected(long id) {
        return items.indexOfKey(id) >= 0;
    }

    /** Selects or unselects an item; the first selection starts multi-select, the last one ends it. */
    void toggle(long id, T item) {
        if (isSelected(id)) {
            items.remove(id);
            if (listener != null) listener.onItemRemoved(id);
            // disable(true) on the now-empty array only turns the mode off and reports that
            // change.
            if (items.size() == 0) disable(true);
        } else {
            items.put(id, item);
            if (listener != null) listener.onItemAdded(id);
            if (!multiSelectMode) {
                multiSelectMode = true;
                if (listener != null) listener.onMultiSelectStateChanged(true);
            }
        }
    }

    /** Ends multi-select; with clearSelection the selection is emptied too. */
    void disable(boolean clearSelection) {
        // With clearSelection false the items stay, so they can still be read after the mode ends;
        // no onItemRemoved is reported for items that are cleared.
        if (clearSelection) items.clear();
        if (multiSelectMode) {
            multiSelectMode = false;
            if (listener != null) listener.onMultiSelectStateChanged(false);
        }
    }
}
