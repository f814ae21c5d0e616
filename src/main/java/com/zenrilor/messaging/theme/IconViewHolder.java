/*
 * Holds one RecyclerView item view and adds no fields or behavior beyond the base holder.
 */
package com.zenrilor.messaging.theme;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class IconViewHolder extends RecyclerView.ViewHolder {

    /**
     * Protected, so only subclasses or code in this package can create these holders.
     */
    protected IconViewHolder(View itemView) {
        super(itemView);
    }
}
