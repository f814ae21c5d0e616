package com.zenrilor.messaging.ui.base;

import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter over a cursor: each row becomes an item (getItem), with item clicks and a
 * multi-select mode keeping the selected items by id.
 */
public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener<T> {
        void onItemClick(T object, View view);

        void onItemLongClick(T object, View view);
    }

    public interface MultiSelectListener {
        void onMultiSelectStateChanged(boolean enabled);

        void onItemAdded(long id);

        void onItemRemoved(long id);
    }

    protected CACompatActivity mContext;
    protected Cursor mCursor;
    protected ItemClickListener<T> mItemClickListener;
    protected MultiSelectListener mMultiSelectListener;
    protected final LongSparseArray<T> mSelectedItems = new LongSparseArray<>();
    protected boolean mMultiSelectMode = false;

    public RecyclerCursorAdapter(CACompatActivity context) {
        mContext = context;
    }

    public abstract T getItem(int position);

    public Cursor getCursor() {
        return mCursor;
    }

    /** Shows the rows of a new cursor; the old one is closed. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null && !old.isClosed()) old.close();
    }

    /** Shows the rows of a new cursor; hands back the old one, open. */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) return null;
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    /** The number of rows shown, as getItemCount(). */
    public int getCount() {
        return getItemCount();
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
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

    public void disableMultiSelectMode(boolean clearSelection) {
        if (clearSelection) mSelectedItems.clear();
        if (mMultiSelectMode) {
            mMultiSelectMode = false;
            if (mMultiSelectListener != null) mMultiSelectListener.onMultiSelectStateChanged(false);
        }
        notifyDataSetChanged();
    }
}
