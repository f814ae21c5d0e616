/*
 * Presents a holder-based MessageListAdapterLegacy through the ListView ArrayAdapter API for the
 * popup reply screen. The count, view types and binding all come from the wrapped adapter, while
 * the ArrayAdapter's own item list stays empty. Data arrives only through changeCursor.
 */
package com.zenrilor.messaging.ui.popupreply;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListAdapterLegacy;
import com.zenrilor.messaging.ui.messagelist.MessageListViewHolderLegacy;

public class CAPopupReplyAdapter extends ArrayAdapter {

    private MessageListAdapterLegacy mMessageListAdapterLegacy;

    public CAPopupReplyAdapter(CACompatActivity activity) {
        super(activity, 0);
        // The wrapped adapter starts without data, so getCount reports whatever it holds until
        // changeCursor supplies a cursor.
        mMessageListAdapterLegacy = new MessageListAdapterLegacy(activity, null);
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycling needs every value from getItemViewType to lie in 0..1, so this must
        // match the types the wrapped adapter returns.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageListViewHolderLegacy holder;
        if (convertView == null) {
            holder = mMessageListAdapterLegacy.onCreateViewHolder(parent, getItemViewType(position));
            // The holder is stored on the view so that a recycled convertView gets its holder back
            // through the tag.
            holder.itemView.setTag(holder);
        } else {
            holder = (MessageListViewHolderLegacy) convertView.getTag();
        }

        mMessageListAdapterLegacy.bindViewHolder(holder, position);

        return holder.itemView;
    }

    @Override
    public int getCount() {
        return mMessageListAdapterLegacy != null ? mMessageListAdapterLegacy.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mMessageListAdapterLegacy.getItemViewType(position);
    }

    public void changeCursor(Cursor cursor) {
        mMessageListAdapterLegacy.changeCursor(cursor);
        // The notify call makes the ListView ask for getCount and getView again, against the new
        // cursor.
        notifyDataSetChanged();
    }
}
