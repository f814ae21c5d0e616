/*
 * Binds MeiMessage records to RecyclerView rows, and deletes a message when the button in its row
 * is pressed. The list is held as a raw ArrayList whose items are cast to MeiMessage on bind.
 * changedata replaces the list without notifying, so the caller must notify. A delete updates both
 * the MeiMessagesDBHelper store and the list, then tells the view which rows moved.
 */
package com.zenrilor.messaging.ui.adapter;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.ArrayList;

public class MeiMessagesAdapter extends RecyclerView.Adapter<MeiMessagesAdapter.ViewHolder> {

    /**
     * Must hold only MeiMessage objects, or the cast on bind fails. It is the very list the caller
     * passed in, so removals made here also change the caller's list.
     */
    private ArrayList meiMessageArrayList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        CATextView tvMessageId;
        CATextView tvContactName;
        CATextView tvMessageText;
        CATextView tvMessageStatus;
        CATextView tvMessageDisplayTimestamp;
        CATextView tvMessageResponseOptions;
        /**
         * Bound to the R.id.fab view inside each item layout; pressing it deletes that row.
         */
        ImageButton deleButton;

        ViewHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(R.id.root);
            tvMessageId = (CATextView) v.findViewById(R.id.tv_message_id);
            tvContactName = (CATextView) v.findViewById(R.id.tv_contact_name);
            tvMessageText = (CATextView) v.findViewById(R.id.tv_message_text);
            tvMessageStatus = (CATextView) v.findViewById(R.id.tv_message_status);
            tvMessageDisplayTimestamp = (CATextView) v.findViewById(R.id.tv_message_timestamp);
            tvMessageResponseOptions = (CATextView) v.findViewById(R.id.tv_message_response_options);
            deleButton = (ImageButton) v.findViewById(R.id.fab);
        }
    }


    public MeiMessagesAdapter(ArrayList arrayList) {
        this.meiMessageArrayList = arrayList;
    }

    /**
     * Only swaps the reference; the caller must call a notify method afterwards for the
     * RecyclerView to redraw.
     */
    public void changedata(ArrayList arrayList){
        this.meiMessageArrayList = arrayList;
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // The item is read at the holder's binding position, not at the position argument.
        final MeiMessage meiMessage = (MeiMessage) meiMessageArrayList.get(viewHolder.getBindingAdapterPosition());

        viewHolder.root.setBackground(ThemeManager.getRoundBorderedBackground());
        // ENHANCED darkens and BALANCED lightens the bordered background relative to the screen
        // colour; other themes set no filter.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            viewHolder.root.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN);
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            viewHolder.root.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()), PorterDuff.Mode.LIGHTEN);
        }

        viewHolder.tvMessageId.setText(String.valueOf(meiMessage.getMeiMessageId()));
        // String.valueOf turns a null name into the text "null" instead of failing.
        viewHolder.tvContactName.setText(String.valueOf(meiMessage.getContactName()));
        viewHolder.tvMessageText.setText(meiMessage.getMeiMessageText());
        viewHolder.tvMessageStatus.setText(meiMessage.getStatus());
        // If the formatted stored time contains "1970", as a display_timestamp of 0 can produce,
        // the current time is shown instead; otherwise the stored time is formatted again and
        // shown.
        viewHolder.tvMessageDisplayTimestamp.setText(DateFormatter.getDateTimeFromLong(meiMessage.getDisplayTimestamp()).contains("1970") ? DateFormatter.getDateTimeFromLong(System.currentTimeMillis()) : DateFormatter.getDateTimeFromLong(meiMessage.getDisplayTimestamp()));
        viewHolder.tvMessageResponseOptions.setText(meiMessage.getResponseOptions());

        viewHolder.deleButton.setBackground(ThemeManager.getPressedColorRippleDrawable());
        viewHolder.deleButton.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        viewHolder.deleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is deleted from the database first, then from the in-memory list. The
                // list index is the holder's current binding position.
                int currentPosition = viewHolder.getBindingAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter item, for example
                // after its own removal, so a repeated tap does nothing.
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The application context is used because the adapter holds no context of its own.
                MeiMessagesDBHelper.getInstance(MessagingApp.application.getApplicationContext()).remove(meiMessage.getMeiMessageId());
                meiMessageArrayList.remove(currentPosition);
                notifyItemRemoved(currentPosition);
                // Rows after the removed one shift up, so their bindings are refreshed from that
                // index onward.
                notifyItemRangeChanged(currentPosition,meiMessageArrayList.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so a null passed to the constructor or to changedata cannot
        // crash layout.
        return meiMessageArrayList != null ? meiMessageArrayList.size() : 0;
    }

    @Override
    public MeiMessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent still
        // supplies the layout params.
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_mei_message, parent, false);

        MeiMessagesAdapter.ViewHolder viewHolder = new MeiMessagesAdapter.ViewHolder(v);
        return viewHolder;
    }
}
