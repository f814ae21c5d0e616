/*
 * Editable list of interest strings in which each row shows either a themed chip or a text input.
 * A non-empty entry becomes a selected chip coloured from ThemeManager. A null or empty entry
 * hides the chip and shows a focused input, so a blank string in the list opens an editor. Typing
 * writes back into the shared list at the holder's current position, and the delete button removes
 * that position while keeping at least one entry. Rows are labelled with 1-based numbers.
 */
package com.zenrilor.surveyui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnCloseClickListener;

import java.util.ArrayList;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.MyViewHolder>
{
    Context context;
    ArrayList<String> interestList;

    public InterestAdapter(Context context, ArrayList<String> interestList)
    {
        this.context = context;
        this.interestList = interestList;
    }

    @Override
    public int getItemCount() {

        return interestList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_interest, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Null and empty both count as unfilled; for example, ["", "music"] gives an input at
        // position 0 and a chip at position 1.
        if(interestList.get(position) != null && !interestList.get(position).isEmpty())
        {
            holder.interestLayout.setVisibility(View.GONE);

            // The chip is made visible again because a recycled holder may have hidden it while
            // showing an unfilled entry.
            if(holder.interestChip.getVisibility() == View.GONE) {
                holder.interestChip.setVisibility(View.VISIBLE);
            }

            holder.interestChip.setChipText(interestList.get(position));
            // The chip takes the theme's primary colour, with matching text colour, and is marked
            // selected.
            holder.interestChip.changeBackgroundColor(ThemeManager.getColor());
            holder.interestChip.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.interestChip.setSelected(true);

        }
        else
        {
            holder.interestChip.setVisibility(View.GONE);
            holder.interestLayout.setVisibility(View.VISIBLE);
            // This clears text left over from the holder's earlier item before the input takes
            // focus.
            holder.interestText.setText("");
            holder.interestText.requestFocus();
        }

        // The delete icon and hint colours are reapplied on every bind so that each row, recycled
        // or new, uses the current theme colours.
        holder.interestDeleteButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        ThemeManager.setUpperHintColor(holder.textInputLayout,ThemeManager.getTextOnBackgroundPrimary());

        // Labels are 1-based: position 0 shows "1".
        holder.interestLabel.setText(""+(position + 1));

        holder.interestText.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.interestText.setSupportBackgroundTintList(ThemeManager.getEditTextOnColorThemed());

        // A watcher is added on each bind, and it copies the edited text into the list.
        holder.interestText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The holder's current binding position is read here, not the bound position,
                // because earlier deletions can shift this row.
                interestList.set(holder.getBindingAdapterPosition(),s.toString());
            }
        });

        holder.interestChip.setOnCloseClickListener(new OnCloseClickListener() {

        });

        holder.interestChip.setOnChipClickListener(new OnChipClickListener() {

        });

        holder.interestDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // With one entry left, a toast is shown instead, so this button never empties the
                // list.
                if(interestList.size() > 1) {

                    // A negative position means the holder is not bound to any item, so nothing is
                    // removed.
                    if(holder.getBindingAdapterPosition()>= 0) {
                        interestList.remove(holder.getBindingAdapterPosition());
                        notifyItemRemoved(holder.getBindingAdapterPosition());
                        // A full refresh rebinds every row so the labels renumber; for example,
                        // deleting row 2 of 3 turns label 3 into 2.
                        notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(context, context.getString(R.string.at_least_one_must_be_present), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Caches the row's views by id; interestLayout is the input area that is toggled against the
     * chip.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextInputLayout textInputLayout;
        public MAEditText interestText;
        protected Chip interestChip;
        public CATextView interestLabel;
        public ImageView interestDeleteButton;
        LinearLayout interestLayout;

        public MyViewHolder(View v) {
            super(v);

            textInputLayout = v.findViewById(R.id.interestInputLayout);
            interestText = v.findViewById(R.id.interestEditText);
            interestLabel = v.findViewById(R.id.interestLabel);
            interestDeleteButton = v.findViewById(R.id.interestDeleteButton);
            interestChip = v.findViewById(R.id.interestChip);
            interestLayout = v.findViewById(R.id.interestLayout);

        }
    }

}
