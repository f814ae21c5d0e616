/*
 * Registers itself as the tap and long-press listener of its row in the constructor. Whoever binds
 * the row sets mData and mClickListener. Each tap passes the currently bound mData.
 */
package com.zenrilor.messaging.ui.base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * A row of a BaseListAdapter that hands taps and long presses on it, with its item, to the
 * adapter's click listener.
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public WeakReference<AppCompatActivity> mContext;
    public WeakReference<BaseListAdapter.ItemClickListener<T>> mClickListener;
    public T mData;

    public BaseViewHolder(WeakReference<AppCompatActivity> context, View itemView) {
        super(itemView);
        mContext = context;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null reference and a cleared weak reference both mean no listener, and the tap is
        // ignored.
        BaseListAdapter.ItemClickListener<T> listener = mClickListener != null ? mClickListener.get() : null;
        if (listener != null) listener.onItemClick(mData, v);
    }

    @Override
    public boolean onLongClick(View v) {
        BaseListAdapter.ItemClickListener<T> listener = mClickListener != null ? mClickListener.get() : null;
        // Returning false leaves the long press unconsumed when nobody listens.
        if (listener == null) return false;
        listener.onItemLongClick(mData, v);
        return true;
    }
}
