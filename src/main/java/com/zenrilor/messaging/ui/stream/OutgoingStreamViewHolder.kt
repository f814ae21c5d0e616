/*
 * Binds one outgoing message into its row layout and styles it from the current theme and user
 * preferences. The message's fields are first copied into state held by the base holder. The
 * bubble, icons and avatar are then styled, and margins are changed when the sent avatar is
 * hidden. Plain-text bodies are filled in. Avatar, timestamp, stream cards and ads are handed to
 * the shared item binder. The fragment is held weakly, so every value read from it falls back to
 * null, false or an empty string once the fragment is gone.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterFeedOutboxLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.AvatarView
import java.lang.ref.WeakReference

class OutgoingStreamViewHolder(
    private val binding: AdapterFeedOutboxLayoutBinding,
    fragment: StreamListFragment?,
    itemBinder: StreamItemBinder
) : StreamViewHolder(binding.root) {

    private val itemBinder = itemBinder
    /**
     * Held weakly so the holder does not keep the fragment alive; every read goes through get()
     * and copes with null.
     */
    private val fragment = WeakReference(fragment)

    /**
     * The base-holder fields are set first because the binder calls further down receive this
     * holder and may read them.
     */
    fun bind(message: Message) {
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        streamCardsData = message.streamCards
        streamCardsProcessed = message.streamCardsProcessed
        messageType = message.messageType
        streamCardsDisplayedCounter = message.streamCardsDisplayedCounter

        //Themed Text
        binding.SMSBodyText.setOnColorBackground(
            !CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                .equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, true)
                    && ThemeManager.getSentBubbleColor() != ThemeManager.getNeutralBubbleColor()
        )

        // The tint is applied after this call because setting a background resource replaces the
        // drawable that any earlier color filter was set on.
        binding.SMSBodyText.setBackgroundResource(
            getBubbleBackgroundResource(
                !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT),true)
        )

        // If the body has no background drawable, the NullPointerException is swallowed and the
        // row is bound untinted instead of failing.
        try {
            binding.SMSBodyText.background.setColorFilter(
                ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP
            )
        } catch (_: NullPointerException) {
            //SMSBodyText.background is null
        }

        binding.deliveredIndicator.setColorFilter(
            ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP
        )
        binding.detailsFlag.setColorFilter(
            ThemeManager.getTextOnBackgroundSecondary(),
            PorterDuff.Mode.SRC_ATOP
        )

        binding.avatar.setContactName(AvatarView.ME)
        binding.avatar.assignContactUri(ContactsContract.Profile.CONTENT_URI)

        //Padding
        if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                70,
                0,
                0,
                0
            )
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin =
                0
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin =
                0
            (binding.richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                70,
                0,
                0,
                0
            )
            (binding.richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin =
                0
            (binding.spaceIndicator.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin =
                0
            // This step, with the 70-pixel left margins and zero gone-end margins set just above
            // on the body, media, card and spacer views, stops the hidden avatar from reserving
            // space at the end of the row.
            binding.avatar.visibility = View.GONE

        }

        binding.SMStimeText.setOnColorBackground(false)

        binding.SMSBodyText.setTypeface(
            FontManager.getFont(
                fragment.get()?.context,
                1
            ), 0
        )

        // Re-applies the bubble tint and the row ripple whenever the live-view callback fires; a
        // null body background throws before the ripple line, so the ripple is skipped as well.
        setLiveViewCallback { _ ->

            try {
                binding.SMSBodyText.background.setColorFilter(
                    ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP
                )
                itemView.background = ThemeManager.getRippleBackground()

            } catch (_: NullPointerException) {
                //SMSBodyText.background is null
            }
        }


        // Only plain-text messages fill the body here; for other MIME types the body view keeps
        // whatever it already shows.
        if (message.mimeType == MimeType.TEXT_PLAIN) {

            val data = message.data

            binding.SMSBodyText.text = data

            binding.SMSBodyText.autoLinkMask = 0

            // Null or empty text hides the bubble entirely rather than showing an empty one.
            binding.SMSBodyText.visibility =
                if (!TextUtils.isEmpty(message.data)) View.VISIBLE else View.GONE

            // Forwards taps on the bubble to the row, so a tap on the text behaves like a tap on
            // the list item.
            binding.SMSBodyText.setOnClickListener { itemView.callOnClick() }
        }

        //Avatars
        itemBinder.bindAvatar(
            binding.avatar,
            message,
            fragment.get()?.activity,
            fragment.get()?.argManager?.isGroup == true,
            fragment.get()?.argManager?.phoneNumbers ?: ""
        )
        // When the fragment is gone, the group flag reads as false and the timestamp is bound as
        // for a one-to-one chat.
        itemBinder.bindTimestamp(binding.SMStimeText, message, fragment.get()?.argManager?.isGroup == true)

        // Stream cards are bound only after the message has been marked as processed.
        if (message.streamCardsProcessed) {
            itemBinder.streamCards(
                binding.richCardsContainer,
                this,
                bindingAdapterPosition,
                message.conversationId
            )
        }

        //Ads
        if (fragment.get()?.adsLoader?.nativeAdsFinal?.isNullOrEmpty() == false) {
            // Indexing by adapter position can throw when there are fewer ads than rows; for
            // example, with three ads and position 5, the exception is logged and turned into
            // null, so no ad is bound.
            try {
                fragment.get()?.adsLoader?.nativeAdsFinal?.get(bindingAdapterPosition)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
                ?.let {
                    itemBinder.bindAdMobNativeAd(this, it, bindingAdapterPosition)
                }
        }

        // Amazon cards need both conditions: ad support and a non-premium user.
        if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
            itemBinder.bindAmazonAdsRichCard(this, bindingAdapterPosition)
        }

        itemBinder.bindAskOthersRichCard(this, bindingAdapterPosition)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

}
