/*
 * Lists JournalRecord entries in a RecyclerView, reusing the inbox message row layout styled as a
 * sent bubble. Each bind fills in the note text and formatted time, and every row gets the same
 * avatar, that of the user's own stored phone number. getPositionWithDate searches the list by
 * timestamp and relies on records being sorted by ascending timestamp.
 */
package com.zenrilor.messaging.crushh.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.models.JournalRecord;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.views.AvatarView;

import java.util.ArrayList;

public class JournalAdapter extends RecyclerView.Adapter<JournalAdapter.ViewHolder> {

    private ArrayList<JournalRecord> mArrayList;

    public JournalAdapter(ArrayList arrayList) {
        // The raw list is stored as given, so an item that is not a JournalRecord fails with a
        // ClassCastException only when onBindViewHolder reads it.
        mArrayList = arrayList;
    }

    @Override
    public JournalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_inbox_layout, parent, false);
        return new JournalAdapter.ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final JournalAdapter.ViewHolder holder, final int position) {
        // Reads the holder's current adapter position rather than the position argument.
        JournalRecord item = mArrayList.get(holder.getBindingAdapterPosition());
        holder.txtContent.setText(item.getNotes());
        holder.txtDate.setText(item.getFormattedTimestamp());
        holder.bindAvatar(getAvatar());

    }

    private Drawable getAvatar(){
        // The contact is looked up again on every bind, and each row shows the user's own avatar,
        // taken from the phone number kept in preferences.
        Contact userContact = Contact.get(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), false, true);
        return userContact.getAvatar(MessagingApp.application.getApplicationContext(), null);
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtContent;
        TextView txtDate;
        TextView txtType;
        View root;
        ViewHolder(View view) {
            super(view);
            root = view;
            txtContent = view.findViewById(R.id.SMSBodyText);
            txtDate = view.findViewById(R.id.SMStimeText);
            txtType = view.findViewById(R.id.SMStypeText);
            // The type label is the same for every row, so it is set once when the holder is
            // created rather than on each bind.
            txtType.setText(R.string.journal_label);

            // All row styling is applied once per holder here, so binds only change text and
            // avatar.
            root.setBackground(ThemeManager.getRippleBackground());
            view.findViewById(R.id.SMSdeliveryText).setVisibility(View.GONE);
            txtContent.setBackgroundResource(ThemeManager.getSentBubbleAltRes());
            txtContent.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            txtContent.setTextColor(ThemeManager.getTextOnColorPrimary());
            txtDate.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            txtType.setTextColor(ThemeManager.getTextOnBackgroundSecondary());


        }

        public void bindAvatar(Drawable a) {
            AvatarView vAvatar = root.findViewById(R.id.avatar);
            // A null drawable hides the avatar view, and a row layout without an avatar view is
            // left untouched.
            if (vAvatar  != null && a != null) {
                vAvatar.setImageDrawable(a);
            } else if (vAvatar  != null){
                vAvatar.setVisibility(View.GONE);
            }
        }
    }

    public JournalRecord getItem(int position) {
        return mArrayList.get(position);
    }

    // Binary search for the record position closest to the given timestamp
    public int getPositionWithDate(long timestamp) {
        // Returns -1 for a null or empty list, and 0 for a one-item list or a timestamp before the
        // first record.
        if (this.mArrayList != null && this.mArrayList.size() != 0) {
            if (timestamp >= getItem(0).getTimestamp() && (this.mArrayList.size() != 1)) {
                // A timestamp after the last record maps to the last index.
                if (timestamp > getItem(getItemCount() - 1).getTimestamp()) {
                    return getItemCount() - 1;
                } else {
                    int start = 0;
                    int end = getItemCount() - 1;

                    while (start <= end) {
                        int mid = (start + end) / 2;
                        if (timestamp < getItem(mid).getTimestamp()) {
                            end = mid - 1;
                        } else if (timestamp > getItem(mid).getTimestamp()) {
                            start = mid + 1;
                        } else {
                            return mid;
                        }
                    }

                    // After the loop, start equals end + 1, with end on the last record below the
                    // timestamp and start on the first above it. For times [10, 20, 30] and 25,
                    // the loop ends with start 2 and end 1. Since 30 is not below 20, index 1 is
                    // returned.
                    if (getItem(start).getTimestamp() < getItem(end).getTimestamp()) {
                        return start;
                    } else {
                        return end;
                    }
                }
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

}
