/*
 * Binds a Message to a note row in the message list. It copies the message's fields into the base
 * holder's state and makes this holder the row's click and long-click listener. It draws the body
 * in secondary text color on a neutral bubble tinted with the notes color. Plain text goes to the
 * adapter's itemBinder and linkApplier, while static images, videos and GIFs go to their matching
 * itemBinder calls, which draw into the image view. After the timestamp and type are bound, the
 * adapter's stylingHelper chain sets margins, background, timestamp height and color, and a
 * live-view callback later reapplies the color and the ripple background.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.Typeface
import android.util.Log
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.MessageNoteBinding
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.MAEmojiTextView

import dagger.hilt.android.internal.managers.FragmentComponentManager

import java.lang.ref.WeakReference

class NoteMessageListViewHolder(
    private val binding: MessageNoteBinding,
    fragment: MessageListFragment?,
    adapterWeakReference: MessageListAdapter
) : BaseMessageListViewHolder(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
    binding.root
) {

    /**
     * The adapter and fragment are held only weakly, and every use goes through get()?., so once
     * either has been collected the step that needs it does nothing.
     */
    private val adapterWeakReference = WeakReference(adapterWeakReference)
    private val fragmentWeakReference = WeakReference(fragment)

    override val smsBodyText: MAEmojiTextView
        get() = binding.SMSBodyText

    // A note row shows no media previews.
    override val mMmsView: LinearLayout? = null

    fun bind(message: Message) {
        // Every message field is copied before any binder call, so the holder passed to those
        // calls already reflects this message.
        mData = message
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        // A missing subscription id or slot is stored as -1.
        simSubscriptionId = message.simSubscriptionId ?: -1
        simSubscriptionSlot = message.simSubscriptionSlot ?: -1
        messageType = message.messageType

        // The listener is read from the adapter again on every bind, and it becomes null if the
        // adapter is gone.
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        binding.apply {
            itemView.setOnClickListener(this@NoteMessageListViewHolder)
            itemView.setOnLongClickListener(this@NoteMessageListViewHolder)

            SMSBodyText.setTextColor(ContextCompat.getColor(fragmentWeakReference.get()?.activity as AppCompatActivity,
                R.color.theme_light_text_secondary
            ))
            SMSBodyText.setBackgroundResource(ThemeManager.getNeutralBubbleRes())
            // SRC_ATOP paints the notes color only over the bubble drawable's own opaque pixels,
            // so the bubble's shape is kept while its color is replaced.
            SMSBodyText.background.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(fragmentWeakReference.get()?.activity as AppCompatActivity, R.color.yellow_notes),
                    BlendModeCompat.SRC_ATOP
                )
            )
            // Both labels are told they do not sit on a colored background.
            timestamp.setOnColorBackground(false)
            messageType.setOnColorBackground(false)

            SMSBodyText.setTypeface(FontManager.getFont(fragmentWeakReference.get()?.activity, 1),
                                    Typeface.NORMAL)

            // Only an exact TEXT_PLAIN match takes the text path, which fills the body, applies
            // links and hides the image view.
            if (message.mimeType == MimeType.TEXT_PLAIN) {
                adapterWeakReference.get()?.itemBinder?.bindBody(this@NoteMessageListViewHolder,
                                                                 SMSBodyText, bindingAdapterPosition)
                adapterWeakReference.get()?.linkApplier?.apply(this@NoteMessageListViewHolder,
                                                               message)
                adapterWeakReference.get()?.itemBinder?.setGone(image)
            } else {
                adapterWeakReference.get()?.itemBinder?.setGone(SMSBodyText)
                if (MimeType.isStaticImage(message.mimeType)) {
                    adapterWeakReference.get()?.itemBinder?.staticImage(
                        this@NoteMessageListViewHolder, image)
                } else if (MimeType.isVideo(message.mimeType)) {
                    adapterWeakReference.get()?.itemBinder?.video(this@NoteMessageListViewHolder,
                                                                  image, bindingAdapterPosition)
                } else if (message.mimeType == MimeType.IMAGE_GIF) {
                    adapterWeakReference.get()?.itemBinder?.animatedGif(this@NoteMessageListViewHolder, image)
                } else {
                    Log.v("MessageListAdapter", "unused mime type: ${message.mimeType}")
                }
                // The same three tests decide whether the image view is shown, so a type that
                // reached the log branch leaves it gone.
                if (MimeType.isStaticImage(message.mimeType)
                    || MimeType.isVideo(message.mimeType)
                    || message.mimeType == MimeType.IMAGE_GIF) {
                    adapterWeakReference.get()?.itemBinder?.setVisible(image)
                } else {
                    adapterWeakReference.get()?.itemBinder?.setGone(image)
                }
            }

            // The group flag is false when the fragment is gone or has no argManager.
            adapterWeakReference.get()?.itemBinder?.bindTimestamp(this@NoteMessageListViewHolder,
                                                                  timestamp, message,
                                                                  fragmentWeakReference.get()?.argManager?.isGroup() == true)
            adapterWeakReference.get()?.itemBinder?.bindType(this@NoteMessageListViewHolder,
                                                             messageType, message)

            // Each step of this chain is reached through ?., so if calculateAdjacentItems gives
            // null, no margins, background, height or color are applied. A null mime type is
            // passed as "", and a missing adapter gives a timestamp height of 0f.
            adapterWeakReference.get()?.stylingHelper?.calculateAdjacentItems(adapterWeakReference,
                                                                              message, bindingAdapterPosition)
                ?.setMargins(itemView)
                ?.setBackground(SMSBodyText, message.mimeType ?: "")
                ?.applyTimestampHeight(arrayOf(timestamp, messageType, detailsIndicator),
                                       adapterWeakReference.get()?.timestampHeight ?: 0f,
                                       fragmentWeakReference.get()?.argManager?.isGroup() == true)
                ?.applyColor(adapterWeakReference, message, this@NoteMessageListViewHolder, SMSBodyText)
        }

        // The callback reapplies the bubble color and resets the row to the ripple background.
        setLiveViewCallback {
            adapterWeakReference.get()?.stylingHelper?.applyColor(adapterWeakReference,
                                                                  message, this@NoteMessageListViewHolder, binding.SMSBodyText)
            itemView.background = ThemeManager.getRippleBackground()
        }
    }
}
