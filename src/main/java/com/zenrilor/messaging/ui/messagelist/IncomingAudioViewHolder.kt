/*
 * Binds a received audio message into one message-list row. bind copies the message's fields into
 * the holder's shared state and routes row clicks and long clicks to this holder. It then loads
 * the message data URI into the embedded player and hands avatar, timestamp, type, SIM and
 * indicator rendering to the adapter's item binder. Fragment and adapter are held only weakly:
 * once the adapter is gone, every binder call is skipped, and once the fragment is gone, group
 * status falls back to false.
 */
package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterReceivedAudioBinding
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import dagger.hilt.android.internal.managers.FragmentComponentManager
import java.lang.ref.WeakReference

class IncomingAudioViewHolder(
    private val binding: AdapterReceivedAudioBinding,
    fragment: MessageListFragment?,
    adapter: MessageListAdapter,
) :
    BaseMessageListViewHolder(
        WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
        binding.root
    ) {

    private val fragmentWeakReference = WeakReference(fragment)
    private val adapterWeakReference = WeakReference(adapter)

    /**
     * Audio rows have no text body view, so any read of this property throws.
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
        // A missing subscription id or slot is stored as -1 rather than null.
        simSubscriptionId = message.simSubscriptionId ?: -1
        simSubscriptionSlot = message.simSubscriptionSlot ?: -1
        messageType = message.messageType

        mClickListener = adapterWeakReference.get()?.mItemClickListener

        val binding = binding

        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)

        binding.audioPlayer.root.run {
            setContent(Uri.parse(message.data))
            setTheme(false)
            // The player takes its own long-click listener, so a long press on it reaches the same
            // handler as a long press on the row.
            setOnLongClickListener(this@IncomingAudioViewHolder)
        }

        adapterWeakReference.get()?.itemBinder?.bindAvatar(
            adapterWeakReference,
            binding.avatar,
            message,
            fragmentWeakReference.get()?.activity,
            fragmentWeakReference.get()?.argManager?.isGroup ?: false,
            fragmentWeakReference.get()?.argManager?.phoneNumbers
        )

        adapterWeakReference.get()?.itemBinder?.bindTimestamp(
            this,
            binding.timestamp,
            message,
            fragmentWeakReference.get()?.argManager?.isGroup ?: false
        )

        adapterWeakReference.get()?.itemBinder?.bindType(this, binding.messageType, message)

        adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(
            this,
            binding.timestamp,
            binding.subscriptionView.root.findViewById(R.id.subscription_id),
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

        // Each live-view callback resets the row background to the current theme ripple.
        setLiveViewCallback { _ ->
            itemView.setBackground(ThemeManager.getRippleBackground())
        }
    }
}
