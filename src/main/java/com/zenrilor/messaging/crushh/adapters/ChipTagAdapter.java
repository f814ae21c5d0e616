/*
 * Shows a list of Tag objects as chip views in a RecyclerView, each inflated from the model_chip
 * layout. setTags replaces the data and redraws it, and every bind passes the current
 * ChipUpdatesListener to the holder.
 */
package com.zenrilor.messaging.crushh.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.views.ChipTagViewHolder;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

import java.util.ArrayList;
import java.util.List;

public class ChipTagAdapter extends RecyclerView.Adapter<ChipTagViewHolder>{

    /**
     * The list starts empty, so the adapter reports zero items until setTags is called.
     */
    private List<Tag> tags = new ArrayList<>();
    private ChipUpdatesListener updatesListener;

    @Override
    public ChipTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_chip, parent, false);
         return new ChipTagViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ChipTagViewHolder holder, int position) {
        holder.setData(tags.get(position));
        holder.setUpdateListener(updatesListener);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public void setTags(List<Tag> tags){
        // Keeps the caller's list object rather than a copy, and notifyDataSetChanged rebinds
        // every visible chip.
        this.tags = tags;
        notifyDataSetChanged();
    }

    public List<Tag> getTags(){
        return tags;
    }

    public void setUpdateListener(ChipUpdatesListener updatesListener) {
        // Nothing is refreshed here, so holders already bound keep the old listener until they are
        // bound again.
        this.updatesListener = updatesListener;
    }
}
