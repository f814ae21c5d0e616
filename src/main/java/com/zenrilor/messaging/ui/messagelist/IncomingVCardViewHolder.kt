/*
 * Binds a received message that carries a vCard contact into a list row, showing the contact's
 * name and one detail line inside a themed bubble. bind copies the message into the base holder's
 * state, tints the container, fills in the card, and hands the avatar, timestamp, type, SIM and
 * indicator views to the adapter's item binder. Card content comes either from an attachment URI
 * read on a background thread or from vCard text parsed in place, and both paths end in
 * applyVCardData. A callback registered at the end of bind repaints the theme colors.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterReceivedVcardBinding
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.model.VCardModel
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.utils.ContentUtils

import dagger.hilt.android.internal.managers.FragmentComponentManager

import ezvcard.Ezvcard

import java.lang.ref.WeakReference

/**
 * The activity is resolved from the fragment's context and passed to the base class. The fragment
 * and adapter are held only through weak references.
 */
class IncomingVCardViewHolder(
    private val binding: AdapterReceivedVcardBinding,
    fragment: MessageListFragment?,
    adapter: MessageListAdapter
) : BaseMessageListViewHolder(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity), binding.root
) {
    /**
     * A weak reference does not keep its target alive, so each use goes through get() and is
     * skipped once the target has been collected.
     */
    private val fragmentWeakReference = WeakReference(fragment)
    private val adapterWeakReference = WeakReference(adapter)
    /**
     * This layout has no MMS view and no plain body text view, so any read of smsBodyText throws.
     */
    override val mMmsView: LinearLayout?
        get() = null
    override val smsBodyText: MAEmojiTextView
        get() = throw UnsupportedOperationException()

    fun bind(message: Message) {
        mData = message
        // messageId is set here, before bindVCardContent runs, because the background load
        // compares against it later.
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        // A missing subscription id or slot is stored as -1.
        simSubscriptionId = message.simSubscriptionId ?: -1
        simSubscriptionSlot = message.simSubscriptionSlot ?: -1
        messageType = message.messageType
        // The click listener is read from the adapter on each bind and becomes null if the adapter
        // is gone.
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        val binding = binding
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
        binding.vcardContainer.setBackgroundColor(ThemeManager.receivedBubbleColor)
        // SRC_ATOP tints only the opaque pixels of the foreground drawable.
        binding.vcardContainer.foreground?.setColorFilter(ThemeManager.backgroundColor, PorterDuff.Mode.SRC_ATOP)
        bindVCardContent(message)
        // The group flag uses == true, so it counts as false when the fragment or its argManager
        // is null.
        adapterWeakReference.get()?.itemBinder?.bindAvatar(
            adapterWeakReference,
            binding.avatar,
            message,
            fragmentWeakReference.get()?.activity,
            fragmentWeakReference.get()?.argManager?.isGroup == true,
            fragmentWeakReference.get()?.argManager?.phoneNumbers
        )
        adapterWeakReference.get()?.itemBinder?.bindTimestamp(
            this,
            binding.timestamp,
            message,
            fragmentWeakReference.get()?.argManager?.isGroup == true
        )
        adapterWeakReference.get()?.itemBinder?.bindType(this, binding.messageType, message)
        adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(
            this,
            binding.timestamp,
            binding.subscriptionView.root.findViewById<View>(R.id.subscription_id) as TextView,
            binding.subscriptionView.subscriptionView,
            message
        )
        adapterWeakReference.get()?.itemBinder?.bindIndicators(
            this,
            binding.deliveredIndicator,
            binding.sentIndicator,
            binding.detailsIndicator,
            binding.detailsFlag,
            message
        )
        // Re-apply theme colors when the theme changes while the view is shown
        setLiveViewCallback { _ ->
            binding.vcardContainer.setBackgroundColor(ThemeManager.receivedBubbleColor)
            binding.vcardContainer.foreground?.setColorFilter(
                ThemeManager.backgroundColor,
                PorterDuff.Mode.SRC_ATOP
            )
            binding.contactName.setTextColor(ThemeManager.textOnBackgroundPrimary)
            binding.contactDetail.setTextColor(ThemeManager.textOnBackgroundSecondary)
            itemView.background = ThemeManager.rippleBackground
        }
    }

    private fun bindVCardContent(message: Message) {
        // The MIME type picks the path: attachment vCards are read from the URI in data, and any
        // other type treats data as vCard text.
        if (MimeType.isVcard(message.mimeType)) {
            // Load the attachment off the main thread, then bind it on the main thread
            Thread {
                // A new thread starts on every bind, and content may come back null.
                val content = ContentUtils.getContentFromUri(Uri.parse(message.data))
                Handler(Looper.getMainLooper()).post {
                    // If the holder was rebound to another message during the read, or nothing was
                    // read, the result is dropped and the row keeps what it last showed.
                    if (messageId != message.id || content == null) return@post
                    val vCardModel = VCardModel(
                        itemView.context, message.mimeType, null, 106, content.data, null
                    )
                    val name = vCardModel.fullName
                    val detail = vCardModel.contactDetail
                    applyVCardData(name, detail) {
                        val insertIntent = vCardModel.insertIntent
                        if (insertIntent != null) {
                            // The insert intent starts only while the activity in the weak
                            // reference is still alive.
                            val context = mContext.get() as AppCompatActivity?
                            context?.startActivity(insertIntent)
                        }
                    }
                }
            }.start()
        } else {
            // first() gives null if the text holds no vCard, and an empty card is shown; only the
            // first card is shown when several are present.
            val vCard = Ezvcard.parse(message.data).first()
            if (vCard == null) {
                applyVCardData("", "", null)
                return
            }
            // The formatted name comes first. Without it, the given and family names are joined,
            // for example "Ana" and "Ruiz" become "Ana Ruiz".
            var name = vCard.formattedName?.value
            var detail = ""
            if (name == null) {
                if (vCard.structuredName != null) {
                    name = vCard.structuredName.given + " " + vCard.structuredName.family
                } else {
                    name = ""
                }
            }
            // The first phone number wins over the first email, so a card with both shows only the
            // phone.
            if (vCard.telephoneNumbers.isNotEmpty()) {
                detail = vCard.telephoneNumbers[0].text
            } else if (vCard.emails.isNotEmpty()) {
                detail = vCard.emails[0].value
            }
            applyVCardData(name, detail, null)
        }
    }

    private fun applyVCardData(name: String, detail: String, clickAction: (() -> Unit)?) {
        val binding = binding
        // An empty name shows a blank name line and "##" as the avatar's contact name.
        if (name.isNotEmpty()) {
            binding.contactAvatar.setContactName(name)
            binding.contactName.text = name
        } else {
            binding.contactName.text = ""
            binding.contactAvatar.setContactName("##")
        }
        if (detail.isNotEmpty()) {
            // With no name, the detail moves up to the name line. For example, name "" and detail
            // "555-0100" show "555-0100" as the name, a blank detail line, and the avatar built
            // from that number.
            if (name.isEmpty()) {
                binding.contactName.text = detail
                binding.contactDetail.text = ""
                binding.contactAvatar.setContactName(detail)
            } else {
                binding.contactDetail.text = detail
            }
        } else {
            binding.contactDetail.text = ""
        }
        // Inline cards pass null, which clears any container click listener from an earlier
        // bind of this recycled view.
        if (clickAction != null) {
            binding.vcardContainer.setOnClickListener {
                clickAction.invoke()
            }
        } else {
            binding.vcardContainer.setOnClickListener(null)
        }
        // The long click listener is set again on every bind, so a long press on the card still
        // reaches this holder whatever click listener was just applied.
        binding.vcardContainer.setOnLongClickListener(this)
    }
}
