/*
 * Backs a RecyclerView with a Cursor. The row count comes from the cursor, subclasses turn a row
 * into an item in getItem, and the cursor is replaced by swapCursor (the old one is returned) or
 * changeCursor (the old one is closed). Selection lives in a MultiSelection keyed by item id. The
 * toggle and disable methods forward to it and then redraw every row, since the adapter does not
 * track which rows changed.
 */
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
    protected final MultiSelection<T> mSelection = new MultiSelection<>();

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
        // Passing in the cursor already shown returns null, so changeCursor cannot close the
        // cursor that is still in use.
        if (cursor == mCursor) return null;
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so RecyclerView asks it for no rows.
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
        mSelection.listener = listener;
    }

    public LongSparseArray<T> getSelectedItems() {
        // The live array is returned, not a copy; editing it changes the selection without a
        // redraw or listener call.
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
        // All rows are redrawn, because when the mode flips every row's look may change, not just
        // the toggled one.
        notifyDataSetChanged();
    }

    /** Ends multi-select; with clearSelection the selection is emptied too. */
    public void disableMultiSelectMode(boolean clearSelection) {
        mSelection.disable(clearSelection);
        notifyDataSetChanged();
    }
}
