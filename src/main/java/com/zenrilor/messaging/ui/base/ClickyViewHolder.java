/*
 * Routes taps and long presses on a list row to the adapter's item-click listener, passing mData,
 * the item the row was last bound to. The constructor registers the holder as both listeners on
 * itemView, so binding code only has to set mClickListener and mData.
 */
package com.zenrilor.messaging.ui.base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a RecyclerCursorAdapter that hands taps and long presses on it, with its item, to the
 * adapter's click listener.
 */
public class ClickyViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public AppCompatActivity mContext;
    public RecyclerCursorAdapter.ItemClickListener<T> mClickListener;
    public T mData;

    public ClickyViewHolder(AppCompatActivity context, View itemView) {
        super(itemView);
        mContext = context;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mClickListener != null) mClickListener.onItemClick(mData, v);
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a listener the long press is left unconsumed by returning false; returning true
        // marks it handled.
        if (mClickListener == null) return false;
        mClickListener.onItemLongClick(mData, v);
        return true;
    }
}
