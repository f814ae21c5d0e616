/*
 * RecyclerView view holder whose protected no-argument constructor passes null as its item view.
 */
package com.zenrilor.messaging.theme;

import androidx.recyclerview.widget.RecyclerView;

public class IconViewHolder extends RecyclerView.ViewHolder {

    protected IconViewHolder() {
        super(null);
    }
}
