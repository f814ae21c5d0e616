/*
 * Diffing of changing lists comes from ListAdapter. The click listener is held weakly, and the
 * selection lives in a MultiSelection. toggleSelection and disableMultiSelectMode both redraw
 * every row, because starting or ending multi-select can change how any row looks.
 */
package com.zenrilor.messaging.ui.base;

import android.util.LongSparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * A list adapter (items diffed as the list changes) with item clicks and a multi-select mode: the
 * selected items are kept by id.
 */
public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends ListAdapter<T, VH> {

    public interface ItemClickListener<T> {
        void onItemClick(T item, View view);

        void onItemLongClick(T item, View view);
    }

    /**
     * Lets callers name the selection listener through this adapter's type.
     */
    public interface MultiSelectListener extends RecyclerCursorAdapter.MultiSelectListener {
    }

    /**
     * A weak reference, so the adapter does not keep its listener alive; readers must handle get()
     * returning null.
     */
    public WeakReference<ItemClickListener<T>> mItemClickListener;
    protected final MultiSelection<T> mSelection = new MultiSelection<>();

    protected BaseListAdapter(@NonNull DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
    }

    public void setItemClickListener(WeakReference<ItemClickListener<T>> listener) {
        mItemClickListener = listener;
    }

    public void setMultiSelectListener(MultiSelectListener listener) {
        mSelection.listener = listener;
    }

    public LongSparseArray<T> getSelectedItems() {
        // Returns the selection's own array, not a copy, so later toggles show in it.
        return mSelection.items;
    }

    public boolean isInMultiSelectMode() {
        return mSelection.multiSelectMode;
    }

    public boolean isSelected(long id) {
        return mSelection.isSelected(id);
    }

    /** Selects or unselects an item; the first selection starts multi-select, the last one ends it. */
    public void toggleSelection(long id, T item) {
        mSelection.toggle(id, item);
        // Every row is rebound, since the mode may have just started or ended.
        notifyDataSetChanged();
    }

    /** Ends multi-select; with clearSelection the selection is emptied too. */
    public void disableMultiSelectMode(boolean clearSelection) {
        mSelection.disable(clearSelection);
        notifyDataSetChanged();
    }
}
