/*
 * Binds one received chat message into a list row: bubble shape and tint from user preferences and
 * the theme, avatar-dependent margins, and a body chosen by MIME type. Nearly all content work
 * goes to the adapter's itemBinder, linkApplier and stylingHelper, which are reached through weak
 * references. If the adapter or fragment has been collected, those calls do nothing. bind must run
 * on each reuse because it resets every field the base holder reads, plus click handling,
 * visibility and margins.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterReceivedLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.stream.getBubbleBackgroundResource
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import dagger.hilt.android.internal.managers.FragmentComponentManager
import java.lang.ref.WeakReference

/**
 * Holds the fragment and adapter only weakly, so a row never keeps them alive. The base class gets
 * the activity through Hilt's findActivity on the fragment's context, and the cast fails unless
 * that context leads to an AppCompatActivity.
 */
class IncomingMessageListViewHolder(private val binding: AdapterReceivedLayoutBinding,
    fragment: MessageListFragment?, adapter: MessageListAdapter) :
    BaseMessageListViewHolder(WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity), binding.root) {

    private val fragmentWeakReference = WeakReference(fragment)
    private val adapterWeakReference = WeakReference(adapter)
    override val smsBodyText: MAEmojiTextView
        get() = binding.SMSBodyText
    override val mMmsView: LinearLayout
        get() = binding.mmsView


    fun bind(message: Message) {
        // The base holder reads these copied fields later, so every one is rewritten on each bind
        // to keep a recycled row from showing stale data.
        mData = message
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        // A null subscription id or slot is stored as -1.
        simSubscriptionId = message.simSubscriptionId?:-1
        simSubscriptionSlot = message.simSubscriptionSlot?:-1
        messageType = message.messageType
        mediaWidth = message.mediaWidth
        mediaHeight = message.mediaHeight
        // Fetched again on each bind, so it is null whenever the adapter has been collected.
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        val binding = binding

        // The holder itself handles both click and long click on the whole row.
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)

        // The color-background mode is on only when the bubble style is not BUBBLE_NONE_STYLE
        // (compared ignoring case) and the received bubble color differs from the neutral color.
        // If either check fails, it is off.
        binding.SMSBodyText.setOnColorBackground(!CAPreferences.getString(CAPreference.BUBBLES_STYLE)
            .equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, true)
                    && ThemeManager.getReceivedBubbleColor() != ThemeManager.getNeutralBubbleColor())

        // The first argument is true only while received avatars are shown. With
        // HIDE_AVATAR_RECEIVED set, the resource is requested with false, false.
        binding.SMSBodyText.setBackgroundResource(
            getBubbleBackgroundResource(
                !CAPreferences.getBoolean(
                    CAPreference.HIDE_AVATAR_RECEIVED
                ), false
            )
        )

        // If the view has no background, the NullPointerException is caught and the row stays
        // untinted. SRC_ATOP recolors only the drawable's opaque pixels.
        try {
            binding.SMSBodyText.background.setColorFilter(
                ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP
            )
        } catch (e: NullPointerException) {
        }

        // With the received avatar hidden, the body, media container and image each get a 70 end
        // margin and no gone-start margin, so nothing is offset for the missing avatar.
        if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams)
                .setMargins(0, 0, 70, 0)
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams)
                .goneStartMargin = 0

            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams)
                .setMargins(0, 0, 70, 0)
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams)
                .goneStartMargin = 0

            (binding.image.layoutParams as ConstraintLayout.LayoutParams)
                .setMargins(0, 0, 70, 0)
            (binding.image.layoutParams as ConstraintLayout.LayoutParams)
                .goneStartMargin = 0

            (binding.indicatorsContainer.layoutParams as ConstraintLayout.LayoutParams)
                .goneStartMargin = 0

            binding.avatar.visibility = View.GONE
        }

        binding.timestamp.setOnColorBackground(false)
        binding.messageType.setOnColorBackground(false)
        binding.SMSBodyText.setTypeface(FontManager.getFont(fragmentWeakReference.get()?.activity, Typeface.BOLD), Typeface.NORMAL)
        // Plain text fills the body and hides the image. Every other type hides the body, then
        // picks one media binder. Static image is tested before video, and video before GIF, so
        // the first match wins.
        when {
            message.mimeType == MimeType.TEXT_PLAIN -> {
                // Allow the MessageListItemBinder to control the content and styling of the message body
                adapterWeakReference.get()?.itemBinder?.bindBody(this, binding.SMSBodyText, bindingAdapterPosition)
                // Applied right after bindBody so links are set on the text that was just bound.
                adapterWeakReference.get()?.linkApplier?.apply(this, message)
                adapterWeakReference.get()?.itemBinder?.setGone(binding.image)
            }
            else -> {
                adapterWeakReference.get()?.itemBinder?.setGone(binding.SMSBodyText)
                when {
                    MimeType.isStaticImage(message.mimeType) -> {
                        adapterWeakReference.get()?.itemBinder?.staticImage(this, binding.image)

                    }
                    MimeType.isVideo(message.mimeType) -> {
                        adapterWeakReference.get()?.itemBinder?.video(this, binding.image, bindingAdapterPosition)
                    }
                    message.mimeType == MimeType.IMAGE_GIF -> {
                        adapterWeakReference.get()?.itemBinder?.animatedGif(this, binding.image)
                    }
                    MimeType.isAudio(message.mimeType) -> {
                        adapterWeakReference.get()?.itemBinder?.audio(this, binding.mmsView, bindingAdapterPosition)
                    }
                    MimeType.isVcard(message.mimeType) -> {
                        adapterWeakReference.get()?.itemBinder?.vCard(this, binding.mmsView, bindingAdapterPosition)
                    }
                    else -> {
                        Log.v("MessageListAdapter", "unused mime type: ${message.mimeType}")
                    }
                }
                when {
                    // Only static images, videos and GIFs show the image view. Audio, vCard and
                    // unknown types hide it and rely on mmsView instead.
                    MimeType.isStaticImage(message.mimeType) || MimeType.isVideo(message.mimeType) || message.mimeType == MimeType.IMAGE_GIF -> {
                        adapterWeakReference.get()?.itemBinder?.setVisible(binding.image)
                    }
                    else -> {
                        adapterWeakReference.get()?.itemBinder?.setGone(binding.image)
                    }
                }
            }
        }
        // A null argManager counts as not a group, because of the == true comparison.
        adapterWeakReference.get()?.itemBinder?.bindAvatar(
            adapterWeakReference, binding.avatar, message, fragmentWeakReference.get()?.activity,
            fragmentWeakReference.get()?.argManager?.isGroup == true,
            fragmentWeakReference.get()?.argManager?.phoneNumbers
        )
        adapterWeakReference.get()?.itemBinder?.bindTimestamp(
            this,
            binding.timestamp, message, fragmentWeakReference.get()?.argManager?.isGroup == true
        )
        adapterWeakReference.get()?.itemBinder?.bindType(
            this,
            binding.messageType, message
        )
        adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(
            this,
            binding.timestamp, binding.subscriptionView.root.
            findViewById<TextView>(R.id.subscription_id),
            binding.subscriptionView.subscriptionView,
            message
        )
        adapterWeakReference.get()?.itemBinder?.bindIndicators(
            this, binding.deliveredIndicator, binding.sentIndicator,
            binding.detailsIndicator, binding.detailsFlag, message
        )
        // Each step returns the helper for the next one, and a null anywhere ends the chain
        // silently. A missing timestampHeight is passed as 0f.
        adapterWeakReference.get()?.stylingHelper?.calculateAdjacentItems(
            adapterWeakReference, message, bindingAdapterPosition
        )?.setMargins(itemView)?.setBackground(
            binding.SMSBodyText, message.mimeType?:"")?.
                    applyTimestampHeight(arrayOf(
                        binding.timestamp, binding.messageType, binding.deliveredIndicator,
                        binding.spaceIndicator, binding.sentIndicator, binding.detailsIndicator,
                        binding.detailsFlag, binding.subscriptionView.root),
                        adapterWeakReference.get()?.timestampHeight?:0f, fragmentWeakReference.get()?.argManager?.isGroup==true)?.
                                applyColor(adapterWeakReference, message, this, binding.SMSBodyText)
        // Stores a callback that, when the base holder runs it, reapplies the bubble color and
        // puts the theme's ripple background back on the row.
        setLiveViewCallback {
            adapterWeakReference.get()?.stylingHelper?.applyColor(adapterWeakReference, message, this, binding.SMSBodyText)
            itemView.background = ThemeManager.getRippleBackground()
        }
        // This runs after the earlier GONE, so it sets the avatar's final state. For example, a
        // message marked isMe with HIDE_AVATAR_RECEIVED on but HIDE_AVATAR_SENT off ends up
        // visible again, unless stylingHelper.hideContactAvatar is true.
        if (message.isMe) {
            if (adapterWeakReference.get()?.stylingHelper?.hideContactAvatar == true
                || CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
                adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar)
            } else {
                adapterWeakReference.get()?.itemBinder?.setVisible(binding.avatar)
            }

        } else {
            if (adapterWeakReference.get()?.stylingHelper?.hideContactAvatar == true
                || CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) {
                adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar)
            } else {
                adapterWeakReference.get()?.itemBinder?.setVisible(binding.avatar)
            }
        }
    }

}
