/*
 * Shows contacts from a cursor in a RecyclerView list and marks those whose formatted phone number
 * is in a given set. onCreateViewHolder inflates each row and registers background and theme
 * callbacks with LiveViewManager, keyed to this adapter. onBindViewHolder reads the Contact at a
 * position through getItem, fills the row and sets the indicator. It then registers the holder as
 * a Contact listener and calls the holder's onUpdate directly. getItemCount reports zero while the
 * cursor is not valid, so no rows are bound then.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.utils.CursorUtils;
import com.zenrilor.messaging.utils.Utils;

import java.util.HashSet;

public class MeiMembersAdapter extends RecyclerCursorAdapter<MeiMembersViewHolder, Contact> {

    AppCompatActivity activity;
    String TAG = MeiMembersAdapter.class.getSimpleName();
    /**
     * Numbers to mark. They are compared against the output of Utils.getFormattedPhoneNumber, so
     * entries must be in that same format to match.
     */
    HashSet <String> meiContacts;


    public MeiMembersAdapter (CACompatActivity context, HashSet <String> meiContacts)
    {
        super(context);
        activity = context;
        this.meiContacts = meiContacts;
    }


    @Override
    public MeiMembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contacts, parent, false);
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> view.setBackground(ThemeManager.getRippleBackground()));

        final MeiMembersViewHolder holder = new MeiMembersViewHolder(mContext, view);

        // The inflated view and holder.root are the same view, so both registered BACKGROUND
        // callbacks apply the same ripple background to it.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> holder.root.setBackground(ThemeManager.getRippleBackground()));
        // On THEME changes the indicator text takes the on-primary text color. Its background
        // image is tinted with the theme color through SRC_ATOP, which keeps the image's shape and
        // replaces its color.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            holder.contactMei.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.indicatorBg.setColorFilter(
                    ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        });

        return holder;


    }

    @Override
    public void onBindViewHolder(final MeiMembersViewHolder holder, int position)
    {
        final Contact contact = getItem(position);

        // Sets the data:
        holder.mData = contact;

        // The holder needs the adapter's context and click listener before onUpdate and clicks can
        // use them.
        holder.mContext = mContext;
        holder.mClickListener = mItemClickListener;

        // Sets the click listener:
        holder.root.setOnClickListener(holder);

        // Sets the text types of the name and number text:
        holder.nameText.setType(0);
        holder.numberText.setType(2);
        holder.numberText.setMaxLines(1);

        if(contact != null)
        {
            holder.nameText.setText(contact.getName());
            holder.numberText.setText(contact.getNumber());
            // Each branch sets visibility explicitly because a recycled row keeps whatever state
            // its last bind left. The indicator text and its background always change together.
            if (meiContacts.contains(Utils.getFormattedPhoneNumber(contact.getNumber(), mContext)))
            {
                holder.contactMei.setVisibility(View.VISIBLE);
                holder.indicatorBg.setVisibility(View.VISIBLE);
            } else
            {
                holder.contactMei.setVisibility(View.GONE);
                holder.indicatorBg.setVisibility(View.GONE);
            }

            // Registers the listener for contact:
            Contact.addListener(holder);

            // Updates the view:
            holder.onUpdate(contact);
        }
        else
        {
            // A null contact clears every field, so a recycled row shows no stale name, number,
            // indicator or avatar.
            holder.nameText.setText(null);
            holder.numberText.setText(null);
            holder.contactMei.setVisibility(View.GONE);
            holder.indicatorBg.setVisibility(View.GONE);
            holder.mAvatarView.setImageDrawable(null);
        }

        holder.parentLayout.setTag(position);
    }

    @Override
    public int getItemCount()
    {
        if(CursorUtils.isValid(mCursor)) return mCursor.getCount();
        else return 0;
    }

    public Contact getItem(int position)
    {
        // Moves the cursor to the requested row first, so that the Contact is built from that row.
        mCursor.moveToPosition(position);
        return Contact.from(mContext, mCursor);
    }
}
