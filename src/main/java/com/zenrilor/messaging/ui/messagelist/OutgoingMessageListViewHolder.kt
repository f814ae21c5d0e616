/*
 * Binds one sent message to its row in the message list. The holder copies the message's fields
 * into the base holder's state and styles the bubble from the theme and user preferences. It then
 * passes the body, media, avatar, timestamp, type, SIM and indicator views to the adapter's item
 * binder and styling helper. The adapter and fragment are reached only through weak references, so
 * each call on them is skipped once they have been collected. bind runs again for every reuse of
 * the row and registers a callback that repeats the coloring.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.PorterDuff
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterSentLayoutBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog
import com.zenrilor.messaging.ui.stream.getBubbleBackgroundResource
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import dagger.hilt.android.internal.managers.FragmentComponentManager
import java.lang.ref.WeakReference

/**
 * The base holder gets the activity found from the fragment's context through Hilt's
 * FragmentComponentManager, cast to AppCompatActivity.
 */
class OutgoingMessageListViewHolder(
        private val binding: AdapterSentLayoutBinding,
        fragment: MessageListFragment?,
        adapter: MessageListAdapter,
) : BaseMessageListViewHolder(
        WeakReference(FragmentComponentManager.findActivity(fragment?.context) as AppCompatActivity),
        binding.root
) {
    /**
     * Weak references do not keep the adapter or fragment reachable, so every use below goes
     * through get() and a safe call.
     */
    private val adapterWeakReference: WeakReference<MessageListAdapter> = WeakReference(adapter)
    private val fragmentWeakReference: WeakReference<MessageListFragment?> = WeakReference(fragment)

    override val smsBodyText: MAEmojiTextView
        get() = binding.SMSBodyText

    override val mMmsView: LinearLayout
        get() = binding.mmsView

    /**
     * Order matters here: state fields are filled first, so the item binder and styling helper
     * calls further down can read them from this holder.
     */
    fun bind(message: Message) {
        mData = message
        messageId = message.id
        mimeType = message.mimeType
        data = message.data
        messageTime = message.timestamp
        sim = message.simPhoneNumber
        // A null subscription id or slot is stored as -1.
        simSubscriptionId = message.simSubscriptionId ?: -1
        simSubscriptionSlot = message.simSubscriptionSlot ?: -1
        messageType = message.messageType
        mediaWidth = message.mediaWidth
        mediaHeight = message.mediaHeight
        // The click listener comes from the adapter, so it is null when the adapter has been
        // collected.
        mClickListener = adapterWeakReference.get()?.mItemClickListener
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
        // The body gets the on-color treatment only when the bubble style is not the none style
        // and the sent bubble color differs from the neutral color.
        binding.SMSBodyText.setOnColorBackground(!CAPreferences.getString(CAPreference.BUBBLES_STYLE).equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE, ignoreCase = true)
                && ThemeManager.getSentBubbleColor() != ThemeManager.getNeutralBubbleColor())
        // The first argument is true when the sent avatar is shown, the inverse of
        // HIDE_AVATAR_SENT.
        binding.SMSBodyText.setBackgroundResource(getBubbleBackgroundResource(!CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT), true))
        binding.detailsFlag.setColorFilter(ThemeManager.getTextOnBackgroundSecondary(), PorterDuff.Mode.SRC_ATOP)
        // The body's background drawable can be null, and then tinting is skipped through the
        // caught NullPointerException.
        try {
            binding.SMSBodyText.background.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        } catch (e: NullPointerException) {
            // pass
        }
        binding.avatar.setContactName(AvatarView.ME)
        binding.avatar.assignContactUri(ContactsContract.Profile.CONTENT_URI)
        // With the sent avatar hidden, body, media and image get a fixed left margin of 70
        // (setMargins takes pixels), gone-end margins drop to 0, and the avatar is removed from
        // layout.
        if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) {
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
            (binding.SMSBodyText.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin = 0
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
            (binding.mmsView.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin = 0
            (binding.image.layoutParams as ConstraintLayout.LayoutParams).setMargins(70, 0, 0, 0)
            (binding.image.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin = 0
            (binding.indicatorsContainer.layoutParams as ConstraintLayout.LayoutParams).goneEndMargin = 0
            binding.avatar.visibility = View.GONE
        }
        binding.timestamp.setOnColorBackground(false)
        binding.messageType.setOnColorBackground(false)
        binding.SMSBodyText.setTypeface(FontManager.getFont(itemView.context, 1), 0)
        // Plain text fills the body and applies links, then hides the image view. Any other type
        // hides the text and picks a media binder by mime type.
        if (message.mimeType == MimeType.TEXT_PLAIN) {
            adapterWeakReference.get()?.itemBinder?.bindBody(this,binding.SMSBodyText, bindingAdapterPosition)
            adapterWeakReference.get()?.linkApplier?.apply(this, message)
            adapterWeakReference.get()?.itemBinder?.setGone(binding.image)
        } else {
            adapterWeakReference.get()?.itemBinder?.setGone(binding.SMSBodyText)
            if (MimeType.isStaticImage(message.mimeType)) {
                adapterWeakReference.get()?.itemBinder?.staticImage(this, binding.image)
            } else if (MimeType.isVideo(message.mimeType)) {
                adapterWeakReference.get()?.itemBinder?.video(this,binding.image, bindingAdapterPosition)
            } else if (message.mimeType == MimeType.IMAGE_GIF) {
                adapterWeakReference.get()?.itemBinder?.animatedGif(this,binding.image)
            } else if (MimeType.isAudio(message.mimeType)) {
                adapterWeakReference.get()?.itemBinder?.audio(this, binding.mmsView, bindingAdapterPosition)
            } else if (MimeType.isVcard(message.mimeType)) {
                adapterWeakReference.get()?.itemBinder?.vCard(this, binding.mmsView, bindingAdapterPosition)
            } else {
                // A mime type matching no branch binds no media and is only logged.
                Log.v("MessageListAdapter", "unused mime type: " + message.mimeType)
            }
            // The image view is shown only for static images, video and GIFs. Audio and vCard
            // render into mmsView instead.
            if (!MimeType.isStaticImage(message.mimeType) && !MimeType.isVideo(message.mimeType) && message.mimeType != MimeType.IMAGE_GIF) {
                adapterWeakReference.get()?.itemBinder?.setGone(binding.image)
            } else {
                adapterWeakReference.get()?.itemBinder?.setVisible(binding.image)
            }
        }

        // With the fragment gone, the context and recipient numbers are null and the group flag
        // falls back to false.
        val mContext = fragmentWeakReference.get()?.activity

        // 用来确认是否是群聊
        val isGroupConversation = fragmentWeakReference.get()?.argManager?.isGroup ?: false

        // 当前会话的接收者号码
        val recipientId = fragmentWeakReference.get()?.argManager?.phoneNumbers

        adapterWeakReference.get()?.itemBinder?.bindAvatar(adapterWeakReference, binding.avatar, message, mContext, isGroupConversation, recipientId)
        adapterWeakReference.get()?.itemBinder?.bindTimestamp(this,binding.timestamp, message, isGroupConversation)
        adapterWeakReference.get()?.itemBinder?.bindType(this,binding.messageType, message)
        adapterWeakReference.get()?.itemBinder?.bindSimCardSubscription(this,binding.timestamp, binding.subscriptionView.root.findViewById<TextView>(com.zenrilor.R.id.subscription_id), binding.subscriptionView.subscriptionView, message)
        adapterWeakReference.get()?.itemBinder?.bindIndicators(this,binding.deliveredIndicator, binding.sentIndicator, binding.detailsIndicator, binding.detailsFlag, message)

        // The meta views receive the timestamp height adjustment below. The array allows nulls, so
        // any one view may be absent.
        val metaItems = arrayOf<View?>(binding.timestamp, binding.messageType, binding.deliveredIndicator, binding.spaceIndicator, binding.sentIndicator, binding.detailsIndicator, binding.detailsFlag, binding.subscriptionView.root)
        // Each helper step returns the helper for chaining. If the adapter is gone, the whole
        // chain is skipped. Margins depend on adjacent items, a null mime type becomes "", and a
        // missing timestamp height becomes 0f.
        adapterWeakReference.get()?.stylingHelper?.calculateAdjacentItems(adapterWeakReference,message, bindingAdapterPosition)?.setMargins(itemView)?.setBackground(binding.SMSBodyText, message.mimeType?:"")?.applyTimestampHeight(metaItems, adapterWeakReference.get()?.timestampHeight ?: 0f, isGroupConversation)?.applyColor(adapterWeakReference, message, this, binding.SMSBodyText)
        //the color of some views changes, if the color changes
        setLiveViewCallback {
            // Runs later, whenever the live callback fires, and reapplies the bubble color and the
            // ripple row background.
            adapterWeakReference.get()?.stylingHelper?.applyColor(adapterWeakReference,message, this, binding.SMSBodyText)
            itemView.background = ThemeManager.getRippleBackground()
        }
        // When the helper hides contact avatars, both branches remove the avatar. Otherwise sent
        // messages follow HIDE_AVATAR_SENT and other messages follow HIDE_AVATAR_RECEIVED.
        if (adapterWeakReference.get()?.stylingHelper?.hideContactAvatar == true) {
            if (message.isMe) adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar)
            else adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar)
        } else {
            if (message.isMe) if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_SENT)) adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar) else adapterWeakReference.get()?.itemBinder?.setVisible(binding.avatar)
            else if (CAPreferences.getBoolean(CAPreference.HIDE_AVATAR_RECEIVED)) adapterWeakReference.get()?.itemBinder?.setGone(binding.avatar) else adapterWeakReference.get()?.itemBinder?.setVisible(binding.avatar)
        }
    }
}
