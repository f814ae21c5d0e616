/*
 * Binds one Tag to the chip of a list row. The constructor finds the chip once, and setData,
 * called each time the row is bound, sets its text and whether it shows a close button.
 */
package com.zenrilor.messaging.crushh.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.robertlevonyan.views.chip.Chip;
import com.zenrilor.R;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

/**
 * One tag chip of a ChipTagsView (layout model_chip): the tag's title, with a close button when
 * the tag is closable.
 */
public class ChipTagViewHolder extends RecyclerView.ViewHolder {
    private final Chip chip;
    private ChipUpdatesListener updateListener;

    public ChipTagViewHolder(View itemView) {
        super(itemView);
        // Looked up once here so that rebinding the row does not search the view tree again.
        chip = itemView.findViewById(R.id.chip);
    }

    public void setData(Tag tag) {
        chip.setChipText(tag.getDisplayTitle());
        chip.setClosable(tag.closable);
    }

    public void setUpdateListener(ChipUpdatesListener updateListener) {
        this.updateListener = updateListener;
    }
}
