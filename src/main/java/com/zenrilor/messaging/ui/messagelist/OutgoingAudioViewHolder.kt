/*
 * Binds an outgoing audio Message to a sent-audio row. It copies the message's fields into the
 * base holder's state, makes this holder the click and long-click listener, and loads the message
 * data, parsed as a URI, into the embedded AudioPlayer. The adapter's itemBinder then fills in the
 * avatar, timestamp, message type, SIM subscription and delivery indicators. Each of those calls
 * is skipped if the adapter or its binder is gone. The live-view callback only resets the ripple
 * background.
 */
package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterSentAudioBinding
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.AudioPlayer
import com.zenrilor.messaging.ui.views.MAEmojiTextView

import dagger.hilt.android.internal.managers.FragmentComponentManager

import java.lang.ref.WeakReference

class OutgoingAudioViewHolder(
    private val binding: AdapterSentAudioBinding, fragment: MessageListFragment?,
    adapter: MessageListAdapter
) : BaseMessageListViewHolder(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
    binding.root
) {

    private val fragmentWeakReference = WeakReference(fragment)
    private val adapterWeakReference = WeakReference(adapter)

    /**
     * The audio row has no text body, so reading this property throws and callers must not ask for
     * it.
     */
    override val smsBodyText: MAEmojiTextView
        get() = throw UnsupportedOperationException()

    override val mMmsView: LinearLayout? = null

    fun bind(message: Message) {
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

        mClickListener = adapterWeakReference.get()?.mItemClickListener
        binding.apply {
            itemView.setOnClickListener(this@OutgoingAudioViewHolder)
            itemView.setOnLongClickListener(this@OutgoingAudioViewHolder)

            (audioPlayer.root as AudioPlayer).apply {
                setContent(Uri.parse(message.data))
                setTheme(true)
                // Long presses on the player are sent to this holder, so they act like a long
                // press on the row.
                setOnLongClickListener(this@OutgoingAudioViewHolder)
            }

            // The group flag and the phone numbers come from the fragment's argManager. The flag
            // is false and the numbers are null when the fragment or its argManager is gone.
            adapterWeakReference.get()?.itemBinder?.bindAvatar(adapterWeakReference,
                avatar, message, fragmentWeakReference.get()?.activity,
                fragmentWeakReference.get()?.argManager?.isGroup() == true,
                fragmentWeakReference.get()?.argManager?.phoneNumbers)

            adapterWeakReference.get()?.itemBinder?.bindTimestamp(this@OutgoingAudioViewHolder,
                timestamp, message, fragmentWeakReference.get()?.argManager?.isGroup() == true)
            adapterWeakReference.get()?.itemBinder?.bindType(this@OutgoingAudioViewHolder,
                messageType, message)
            // The subscription id view is found by id inside the included subscription layout.
            adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(this@OutgoingAudioViewHolder,
                timestamp, subscriptionView.root.findViewById(R.id.subscription_id),
                subscriptionView.subscriptionView, message)
            // All four indicator views are passed together with the message so the binder can set
            // them from it.
            adapterWeakReference.get()?.itemBinder?.bindIndicators(this@OutgoingAudioViewHolder,
                deliveredIndicator, sentIndicator, detailsIndicator, detailsFlag, message)

        }

        setLiveViewCallback {
            itemView.background = ThemeManager.getRippleBackground()
        }
    }
}
