package com.zenrilor.messaging.crushh.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.zenrilor.R;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

/**
 * One tag chip of a ChipTagsView: shows the tag's title; a closable tag's close icon takes the
 * chip out of the list.
 */
public class ChipTagViewHolder extends RecyclerView.ViewHolder {
    private final Chip chip;
    private ChipUpdatesListener updateListener;

    public ChipTagViewHolder(View itemView) {
        super(itemView);
        chip = itemView.findViewById(R.id.chip);
    }

    public void setData(Tag tag) {
        chip.setText(tag.getDisplayTitle());
        chip.setCloseIconVisible(tag.closable);
        chip.setOnCloseIconClickListener(v -> {
            RecyclerView.Adapter<?> adapter = getBindingAdapter();
            if (adapter instanceof com.zenrilor.messaging.crushh.adapters.ChipTagAdapter) {
                com.zenrilor.messaging.crushh.adapters.ChipTagAdapter tags = (com.zenrilor.messaging.crushh.adapters.ChipTagAdapter) adapter;
                java.util.List<Tag> list = new java.util.ArrayList<>(tags.getTags());
                list.remove(tag);
                tags.setTags(list);
            }
        });
    }

    public void setUpdateListener(ChipUpdatesListener updateListener) {
        this.updateListener = updateListener;
    }
}
