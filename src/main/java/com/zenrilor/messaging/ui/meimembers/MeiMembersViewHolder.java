/*
 * Holds the views of one contact row and refreshes them when a Contact update arrives. The adapter
 * sets mData, mContext and the click listener, registers the holder as a Contact listener and then
 * calls onUpdate itself. onUpdate acts only when the update's number matches the bound contact's
 * number, and it reads all shown values from mData. The view changes are then posted with
 * runOnUiThread.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public class MeiMembersViewHolder extends ClickyViewHolder<Contact>

        implements Contact.UpdateListener
{
    @BindView(R.id.avatar_view)                 AvatarView mAvatarView;
    @BindView(R.id.nameText)                  MAEmojiTextView nameText;
    @BindView(R.id.numberText)                CATextView numberText;
    @BindView(R.id.numberCategory)            CATextView numberCategoryText;
    @BindView(R.id.parentLayout)              LinearLayout parentLayout;
    @BindView(R.id.mei_indicator)             CATextView contactMei;
    @BindView(R.id.indicator_bg)              ImageView indicatorBg;

    /**
     * The whole row view, used by the adapter for the click listener and the themed background.
     */
    protected View root;

    public MeiMembersViewHolder(AppCompatActivity context, View itemView)
    {
        super(context, itemView);
        root = itemView;
        ButterKnife.bind(this, itemView);
    }


    @Override
    public void onUpdate(final Contact newContact)
    {
        Drawable contactAvatarDrawable = null;

        String nameTextString = "";
        String numberTextString = "";
        String numberCategoryTextString = "";
        boolean doDisplay = false;
        // A null on either side, or a change whose number differs from the bound contact's number,
        // leaves the row untouched. The values shown come from mData, not from newContact.
        if (mData != null && newContact != null && mData.getNumber().equals(newContact.getNumber())) {

            contactAvatarDrawable = mData.getAvatar(mContext, null);
            nameTextString = mData.getName();
            numberTextString = mData.getNumber();

            // A contact in the database gets a type label, such as Mobile or its custom label, and
            // a contact URI on the avatar. Any other contact is looked up by phone number and
            // keeps an empty label.
            if(mData.existsInDatabase())
            {
                numberCategoryTextString = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                        mData.getType(), mData.getLabel()).toString();
                mAvatarView.assignContactUri(mData.getUri());
            }
            else
            {
                mAvatarView.assignContactFromPhone(mData.getNumber(), true);
            }

            doDisplay = true;
        }

        if (doDisplay) {

            final Drawable finalContactAvatarDrawable = contactAvatarDrawable;
            final String finalFirstLetter = nameTextString;
            final String finalNameTextString = numberTextString;
            final String finalTypeLabel = numberCategoryTextString;

            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // there otherwise, so onUpdate may be called from any thread. The name goes to both
            // the avatar and nameText.
            mContext.runOnUiThread(() -> {
                mAvatarView.setImageDrawable(finalContactAvatarDrawable);
                mAvatarView.setContactName(finalFirstLetter);

                nameText.setText(finalFirstLetter);
                numberText.setText(finalNameTextString);
                numberCategoryText.setText(finalTypeLabel);
                // An empty label, as for a contact not in the database, hides the category text
                // instead of leaving a blank gap.
                numberCategoryText.setVisibility(finalTypeLabel.isEmpty()? View.GONE : View.VISIBLE);
            });
        }
    }
}
