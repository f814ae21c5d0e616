/*
 * Binds a sent contact-card message into its list row: bind copies the message's fields into the
 * base holder's state, themes the card, fills in the card's name and detail, then hands avatar,
 * timestamp, type, SIM and delivery indicators to the adapter's item binder. Card content arrives
 * one of two ways. Messages with a vCard MIME type hold a URI whose content is read on a
 * background thread and applied back on the main thread, while other messages hold vCard text that
 * is parsed in place. Both paths end in applyVCardData, which decides what the name line, detail
 * line and avatar show and whether a tap on the card does anything.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterSentVcardBinding
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.model.VCardModel
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.utils.ContentUtils

import dagger.hilt.android.internal.managers.FragmentComponentManager

import ezvcard.Ezvcard

import java.lang.ref.WeakReference

class OutgoingVCardViewHolder(
    private val binding: AdapterSentVcardBinding,
    fragment: MessageListFragment?,
    adapter: MessageListAdapter,
) : BaseMessageListViewHolder(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
    binding.root
) {
    /**
     * Fragment and adapter are held weakly, so every later use goes through get() and that step is
     * skipped once either is gone.
     */
    private val fragmentWeakReference = WeakReference(fragment)
    private val adapterWeakReference = WeakReference(adapter)

    /**
     * Reading this always throws UnsupportedOperationException, because the row shows a card
     * rather than a text body.
     */
    override val smsBodyText: MAEmojiTextView
        get() = throw UnsupportedOperationException()

    override val mMmsView: LinearLayout?
        get() = null

    fun bind(message: Message) {
        this.mData = message
        // Set before bindVCardContent starts, because the posted background result is matched
        // against this field.
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        // A missing subscription id or slot is stored as -1.
        simSubscriptionId = message.simSubscriptionId ?: -1
        simSubscriptionSlot = message.simSubscriptionSlot ?: -1
        messageType = message.messageType
        // The adapter's item listener is copied into the base holder; it is null if the adapter
        // has already been collected.
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
        binding.vcardContainer.setBackgroundColor(ThemeManager.sentBubbleColor)
        // The container's foreground drawable, if it has one, is tinted with the background color;
        // SRC_ATOP keeps the drawable's own shape.
        binding.vcardContainer.foreground?.setColorFilter(
            ThemeManager.backgroundColor, PorterDuff.Mode.SRC_ATOP
        )

        // fill in the contact name and detail shown on the card
        bindVCardContent(message)

        // Shared bindings from the adapter's item binder (avatar, timestamp, sim, indicators)
        adapterWeakReference.get()?.itemBinder?.bindAvatar(
            adapterWeakReference, binding.avatar, message, fragmentWeakReference.get()?.activity,
            fragmentWeakReference.get()?.argManager?.isGroup == true,
            fragmentWeakReference.get()?.argManager?.phoneNumbers
        )
        adapterWeakReference.get()?.itemBinder?.bindTimestamp(
            this, binding.timestamp, message,
            fragmentWeakReference.get()?.argManager?.isGroup == true
        )
        adapterWeakReference.get()?.itemBinder?.bindType(
            this, binding.messageType, message
        )
        adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(
            this, binding.timestamp,
            binding.subscriptionView.root.findViewById(R.id.subscription_id),
            binding.subscriptionView.subscriptionView, message
        )
        adapterWeakReference.get()?.itemBinder?.bindIndicators(
            this, binding.deliveredIndicator,
            binding.sentIndicator, binding.detailsIndicator, binding.detailsFlag, message
        )

        // re-apply the theme colors on live updates
        setLiveViewCallback { _ ->
            binding.vcardContainer.setBackgroundColor(ThemeManager.sentBubbleColor)
            binding.vcardContainer.foreground?.setColorFilter(
                ThemeManager.backgroundColor, PorterDuff.Mode.SRC_ATOP
            )
            // The text colors and ripple background are set only in this callback, not in the
            // first pass of bind.
            binding.contactName.setTextColor(ThemeManager.textOnColorPrimary)
            binding.contactDetail.setTextColor(ThemeManager.textOnColorSecondary)
            itemView.setBackground(ThemeManager.rippleBackground)
        }
    }

    /**
     * Chooses by MIME type: vCard-typed data is treated as a content URI, and anything else is
     * treated as vCard text.
     */
    private fun bindVCardContent(message: Message) {
        if (MimeType.isVcard(message.mimeType)) {
            // The content read runs off the main thread, and only the posted block touches views.
            Thread {
                val mms = ContentUtils.getContentFromUri(Uri.parse(message.data))
                // By the time this runs the holder may have been rebound to another message, in
                // which case the result is dropped.
                Handler(Looper.getMainLooper()).post {
                    if (messageId != message.id) return@post
                    // The model is built from the fetched content's data. Its insertIntent, when
                    // present, becomes the tap action.
                    val model = VCardModel(itemView.context, message.mimeType, null, 106, mms.data, null)
                    val contactName = model.fullName
                    val description = model.contactDetail
                    applyVCardData(contactName, description) {
                        // The intent starts only if the holder's context reference still holds an
                        // AppCompatActivity; otherwise the tap does nothing.
                        model.insertIntent?.let { (this.mContext.get() as? AppCompatActivity)?.startActivity(it) }
                    }
                }
            }.start()
        } else {
            // Only the first card is shown when the text holds several; an empty card is shown if
            // parsing yields none.
            val vCard = Ezvcard.parse(message.data).all().firstOrNull()
            if (vCard == null) {
                applyVCardData("", "", null)
                return
            }
            // The name falls back from the formatted name to given and family joined by a space,
            // then to empty.
            var contactName = vCard.formattedName?.value as String?
            if (contactName == null) {
                contactName = if (vCard.structuredName != null) {
                    vCard.structuredName.given + " " + vCard.structuredName!!.family
                } else {
                    ""
                }
            }

            // The detail is the first phone number's text, else the first email, else empty.
            var description = ""
            if (vCard.telephoneNumbers.isNotEmpty()) {
                description = vCard.telephoneNumbers[0].text
            } else if (vCard.emails.isNotEmpty()) {
                description = vCard.emails[0].value
            }
            applyVCardData(contactName, description, null)
        }
    }

    /**
     * With no name, the avatar gets "##". A non-empty description then moves to the name line and
     * the avatar, and the detail line is left blank. For example, a card with no name and one
     * email shows that email as its name.
     */
    private fun applyVCardData(contactName: String, description: String, onVcardClick: (() -> Unit)?) {
        if (contactName.isNotEmpty()) {
            binding.contactAvatar.setContactName(contactName)
            binding.contactName.setText(contactName)
        } else {
            binding.contactName.setText("")
            binding.contactAvatar.setContactName("##")
        }

        if (description.isNotEmpty()) {
            if (contactName.isEmpty()) {
                binding.contactName.setText(description)
                binding.contactDetail.setText("")
                binding.contactAvatar.setContactName(description)
            } else {
                binding.contactDetail.setText(description)
            }
        } else {
            binding.contactDetail.setText("")
        }

        // The tap listener is set only when a callback is given, and cleared otherwise.
        if (onVcardClick != null) {
            binding.vcardContainer.setOnClickListener { onVcardClick() }
        } else {
            binding.vcardContainer.setOnClickListener(null)
        }
        // Long presses on the card reach the same holder handler as the row's, whether or not a
        // tap action was set.
        binding.vcardContainer.setOnLongClickListener(this)
    }
}
