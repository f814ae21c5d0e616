/*
 * Binds one incoming message row. It copies the message fields into the binding and styles the
 * received bubble from theme and preference values, and it shifts margins when received avatars
 * are hidden. It then hands the avatar, timestamp, stream cards and ad cards to StreamItemBinder.
 * The fragment is held weakly, so each use goes through fragment.get(), and missing values fall
 * back to null, false or "". The native ad lookup uses bindingAdapterPosition as its index into
 * the fragment's ad list.
 */
package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterFeedInboxLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import java.lang.ref.WeakReference

class IncomingStreamViewHolder(
    private val binding: AdapterFeedInboxLayoutBinding,
    fragment: StreamListFragment?,
    private val itemBinder: StreamItemBinder
) :
    StreamViewHolder(binding.root) {
    private val fragment: WeakReference<StreamListFragment>


    init {
        this.fragment = WeakReference(fragment)
    }


    fun bind(message: Message) {
        binding.apply {
            messageId = message.id
            mimeType = message.mimeType
            data = message.data
            messageTime = message.timestamp
            sim = message.simPhoneNumber
            streamCardsData = message.streamCards
            streamCardsProcessed = message.streamCardsProcessed
            messageType = message.messageType
            streamCardsDisplayedCounter = message.streamCardsDisplayedCounter
            // _richCardsContainer points at this row's own richCardsContainer view.
            _richCardsContainer = richCardsContainer

            // On-color text is used only when a bubble style other than none is chosen and the
            // received color differs from the neutral color. For example, style none or equal
            // colors give false.
            SMSBodyText.setOnColorBackground(!CAPreferences.getString(CAPreference.BUBBLES_STYLE)
                    .equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, true) &&
                    ThemeManager.getReceivedBubbleColor() != ThemeManager.getNeutralBubbleColor())

            // The first argument is true when received avatars are shown.
            SMSBodyText.setBackgroundResource(
                getBubbleBackgroundResource(
                    !CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED),
                    false
                )
            )

            // A NullPointerException from the background is swallowed, so the rest of the binding
            // still runs.
            try {
                SMSBodyText.background.setColorFilter(
                    ThemeManager.getReceivedBubbleColor(),
                    PorterDuff.Mode.SRC_ATOP
                )
            } catch (ignored: NullPointerException) {
            }
            deliveredIndicator.setColorFilter(
                ThemeManager.getTextOnBackgroundSecondary(),
                PorterDuff.Mode.SRC_ATOP
            )
            detailsFlag.setColorFilter(
                ThemeManager.getTextOnBackgroundSecondary(),
                PorterDuff.Mode.SRC_ATOP
            )

            // avatar hidden: drop the start margins and hide the avatar view
            if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
                (SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
                (SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0

                (mmsView.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 70, 0)
                (mmsView.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0

                (richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    0,
                    0,
                    70,
                    0
                )
                (richCardsContainerParent.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin =
                    0

                (spaceIndicator.layoutParams as ConstraintLayout.LayoutParams).goneStartMargin = 0

                // goneStartMargin 0 keeps ConstraintLayout from adding a start gap once the avatar
                // the views are constrained to is GONE.
                avatar.visibility = View.GONE
            }
            SMStimeText.setOnColorBackground(false)
            // Uses font index 1, with the context taken from the fragment if it is still held.
            SMSBodyText.setTypeface(FontManager.getFont(fragment?.get()?.context, 1), 0)

            // Passed to the base class, this block reapplies the received bubble color and the
            // row's ripple background.
            setLiveViewCallback {
                try {
                    SMSBodyText.background.setColorFilter(
                        ThemeManager.getReceivedBubbleColor(),
                        PorterDuff.Mode.SRC_ATOP
                    )
                    itemView.background = ThemeManager.getRippleBackground()
                } catch (ignored: NullPointerException) {
                }
            }

            // Only plain-text messages set SMSBodyText here.
            if (message.mimeType == MimeType.TEXT_PLAIN) {
                SMSBodyText.text = data
                // A mask of 0 turns off the TextView's automatic link detection.
                val linkifyWebLinks = 0
                SMSBodyText.setAutoLinkMask(linkifyWebLinks)
                // TextUtils.isEmpty is true for both null and "", so either one hides the bubble.
                SMSBodyText.visibility = if (!TextUtils.isEmpty(message.data)) View.VISIBLE else View.GONE
                // Forwards bubble taps to the row, so tapping the text acts like tapping the item.
                SMSBodyText.setOnClickListener { view: View? ->
                    itemView.callOnClick()
                }
            }
            // When the fragment or its argManager is gone, the group flag is false and the phone
            // numbers are "".
            itemBinder.bindAvatar(
                avatar, message,
                fragment?.get()?.activity, fragment?.get()?.argManager?.isGroup == true,
                fragment?.get()?.argManager?.phoneNumbers ?: ""
            )
            itemBinder.bindTimestamp(SMStimeText, message, fragment?.get()?.argManager?.isGroup == true)


            // Stream cards are drawn only once the message is marked as processed.
            if (message.streamCardsProcessed) {
                itemBinder.streamCards(
                    richCardsContainer,
                    this@IncomingStreamViewHolder,
                    bindingAdapterPosition,
                    message.conversationId
                )
            }

            // The ad is picked by row position. For example, with 3 ads at position 5 the get
            // throws, the exception is printed, adMobNativeAd stays null, and no ad is bound.
            val nativeAds = fragment?.get()?.adsLoader?.nativeAdsFinal
            if (nativeAds != null && !nativeAds.isEmpty()) {
                var adMobNativeAd: NativeAd? = null
                try {
                    adMobNativeAd = fragment?.get()?.adsLoader?.nativeAdsFinal?.get(
                        bindingAdapterPosition
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (adMobNativeAd != null)
                    itemBinder.bindAdMobNativeAd(
                        this@IncomingStreamViewHolder,
                        adMobNativeAd,
                        bindingAdapterPosition
                    )
            }

            //amazon ad
            if (SlidingTabsFragment.Companion.supportsAds() && SlidingTabsFragment.Companion.isNotPremium()) {
                // The Amazon card is bound only when ads are supported and the user is not
                // premium.
                itemBinder.bindAmazonAdsRichCard(
                    this@IncomingStreamViewHolder,
                    bindingPosition = bindingAdapterPosition
                )
            }

            // The ask-others card is bound for every message, whatever the ad state.
            itemBinder.bindAskOthersRichCard(this@IncomingStreamViewHolder,
                bindingPosition = bindingAdapterPosition
            )
        }
    }
    /**
     * Only delegates to the base class cleanup.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
