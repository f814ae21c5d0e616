/*
 * Adapter that shows each (id, label) pair as a chip, using the model_chip layout, with the pair's
 * second value as the text. An id of -1 marks a chip that cannot be closed, and any other id makes
 * it closable. The pair list is held by reference, and the update listener and Config are stored
 * for the chip's close and click handlers.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;
import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnCloseClickListener;

import java.util.ArrayList;

public class DemographicChipAdapter extends RecyclerView.Adapter<DemographicChipAdapter.MyViewHolder>
{
    Context context;
    /**
     * Each pair's first value is an integer id, where -1 marks a fixed entry; the second is the
     * visible label.
     */
    ArrayList<Pair<Integer,String>> chipList;
    Config config;
    ChipUpdatesListener chipUpdatesListener;

    public DemographicChipAdapter(Context context, ArrayList<Pair<Integer,String>> chipList,ChipUpdatesListener chipUpdatesListener,Config config)
    {
        this.context = context;
        this.chipList = chipList;
        this.chipUpdatesListener = chipUpdatesListener;
        this.config = config;
    }

    @Override
    public int getItemCount() {
        // The count tracks the shared pair list's size.
        return chipList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_chip, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder,final int position)
    {
        // Both branches are needed because a recycled holder may still be non-closable from a -1
        // item; for example, the pair (-1, label) gives a fixed chip and (3, label) a closable
        // one.
        if(chipList.get(position).first == -1) {
            holder.chip.setClosable(false);
        } else {
            holder.chip.setClosable(true);
        }
        // The label is set after the closable state, and both come from the same pair.
        holder.chip.setChipText(chipList.get(position).second);
        holder.chip.setOnCloseClickListener(new OnCloseClickListener() {

        });

        holder.chip.setOnChipClickListener(new OnChipClickListener() {

        });
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public Chip chip;
        public MyViewHolder(View v)
        {
            super(v);
            chip = v.findViewById(R.id.chip);
        }
    }

    /**
     * Carries one minimum item count into the adapter.
     */
    public static class Config
    {
        int minimumItems;

        public Config(int minimumItems) {
            this.minimumItems = minimumItems;
        }
    }
}
