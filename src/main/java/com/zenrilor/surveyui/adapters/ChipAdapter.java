/*
 * Adapter that shows each string of a list as a chip, using the model_chip layout. The list is
 * held by reference, so the caller's edits show after a notify call. Binding sets the chip text
 * and makes the chip closable unless the text matches the non_added string resource, ignoring
 * case. The update listener and Config are stored for the chip's close and click handlers.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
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

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.MyViewHolder>
{
    /**
     * Needed at bind time to resolve the non_added string for comparison.
     */
    Context context;
    ArrayList<String> chipList;
    Config config;
    ChipUpdatesListener chipUpdatesListener;

    public ChipAdapter(Context context, ArrayList<String> chipList,ChipUpdatesListener chipUpdatesListener,Config config)
    {
        this.context = context;
        this.chipList = chipList;
        this.chipUpdatesListener = chipUpdatesListener;
        this.config = config;
    }

    @Override
    public int getItemCount() {
        // The count tracks the shared list's current size.
        return chipList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

        // Inflated without attaching to the parent; RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_chip, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder,final int position)
    {
        // Text is set before the closable check and comes from the same list entry that check
        // compares.
        holder.chip.setChipText(chipList.get(position));

        if(chipList.get(position).equalsIgnoreCase(context.getString(R.string.non_added))) {
            // Holders are recycled, so every other item sets closable back to true.
            holder.chip.setClosable(false);
        } else {
            holder.chip.setClosable(true);
        }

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
