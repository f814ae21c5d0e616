/*
 * Binds one info row of the message list. It copies the message's fields into the base holder and
 * styles the text on the theme's neutral bubble. The adapter's item binder then fills the body,
 * timestamp and type. The adapter and fragment are held only through weak references, so a holder
 * keeps neither alive; once either has been collected, the binder calls and the group lookup are
 * skipped.
 */
package com.zenrilor.messaging.ui.messagelist

import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.MessageInfoBinding
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import dagger.hilt.android.internal.managers.FragmentComponentManager
import java.lang.ref.WeakReference

/**
 * View holder for an info row (type 5): a line the app writes into the thread (a member joined, a
 * chat ended, ...), shown on a neutral bubble with its time, never as a sent or received message.
 */
class InfoMessageListViewHolder(
    private val binding: MessageInfoBinding,
    fragment: MessageListFragment?,
    adapter: MessageListAdapter
) : BaseMessageListViewHolder(
    WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
    binding.root
) {
    private val adapterWeakReference = WeakReference(adapter)
    private val fragmentWeakReference = WeakReference(fragment)

    override val smsBodyText: MAEmojiTextView
        get() = binding.SMSBodyText

    // An info row carries no attachments; its indicator line stands in as the media container.
    override val mMmsView: LinearLayout
        get() = binding.indicatorsContainer

    fun bind(message: Message) {
        // These base holder fields are filled before the binder calls below, which receive this
        // holder.
        mData = message
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        messageType = message.messageType
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        // Long presses go to this holder; the click listener above is null once the adapter has
        // been collected.
        itemView.setOnLongClickListener(this)

        binding.SMSBodyText.setBackgroundResource(ThemeManager.getNeutralBubbleRes())
        binding.SMSBodyText.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        binding.timestamp.setOnColorBackground(false)
        binding.messageType.setOnColorBackground(false)
        adapterWeakReference.get()?.itemBinder?.bindBody(this, binding.SMSBodyText, bindingAdapterPosition)
        adapterWeakReference.get()?.itemBinder?.setGone(binding.image)
        // Group is true only while the fragment is reachable and its arguments mark the thread a
        // group; otherwise the timestamp is bound as for a one-to-one thread.
        adapterWeakReference.get()?.itemBinder?.bindTimestamp(
            this, binding.timestamp, message, fragmentWeakReference.get()?.argManager?.isGroup() == true
        )
        adapterWeakReference.get()?.itemBinder?.bindType(this, binding.messageType, message)
        // The callback reads ThemeManager when it runs, so it applies the colour current at that
        // moment rather than the one set above.
        setLiveViewCallback {
            binding.SMSBodyText.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        }
    }
}
