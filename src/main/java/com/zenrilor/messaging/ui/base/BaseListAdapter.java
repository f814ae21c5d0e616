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

    public interface MultiSelectListener {
        void onMultiSelectStateChanged(boolean enabled);

        void onItemAdded(long id);

        void onItemRemoved(long id);
    }

    public WeakReference<ItemClickListener<T>> mItemClickListener;
    public MultiSelectListener mMultiSelectListener;
    protected final LongSparseArray<T> mSelectedItems = new LongSparseArray<>();
    private boolean mMultiSelectMode = false;

    protected BaseListAdapter(@NonNull DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
    }

    public void setItemClickListener(WeakReference<ItemClickListener<T>> listener) {
        mItemClickListener = listener;
    }

    public void setMultiSelectListener(MultiSelectListener listener) {
        mMultiSelectListener = listener;
    }

    public LongSparseArray<T> getSelectedItems() {
        return mSelectedItems;
    }

    public boolean isInMultiSelectMode() {
        return mMultiSelectMode;
    }

    public boolean isSelected(long id) {
        return mSelectedItems.indexOfKey(id) >= 0;
    }

    /** Selects or unselects an item; the first selection starts multi-select, the last one ends it. */
    public void toggleSelection(long id, T item) {
        if (isSelected(id)) {
            mSelectedItems.remove(id);
            if (mMultiSelectListener != null) mMultiSelectListener.onItemRemoved(id);
            if (mSelectedItems.size() == 0) {
                disableMultiSelectMode(true);
                return;
            }
        } else {
            mSelectedItems.put(id, item);
            if (mMultiSelectListener != null) mMultiSelectListener.onItemAdded(id);
            if (!mMultiSelectMode) {
                mMultiSelectMode = true;
                if (mMultiSelectListener != null) mMultiSelectListener.onMultiSelectStateChanged(true);
            }
        }
        notifyDataSetChanged();
    }

    /** Ends multi-select; with clearSelection the selection is emptied too. */
    public void disableMultiSelectMode(boolean clearSelection) {
        if (clearSelection) mSelectedItems.clear();
        if (mMultiSelectMode) {
            mMultiSelectMode = false;
            if (mMultiSelectListener != null) mMultiSelectListener.onMultiSelectStateChanged(false);
        }
        notifyDataSetChanged();
    }
}
