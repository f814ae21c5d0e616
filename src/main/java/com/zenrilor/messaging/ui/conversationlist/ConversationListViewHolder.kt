/*
 * Binds a database Conversation to a thread row and keeps its name current. bind fills every view
 * from the conversation and its selection state, then swaps in a fresh Contact.UpdateListener.
 * That listener renames the row when a contact's number matches the thread's. mData is set first
 * in bind, and the listener reads it, so a reused holder reacts only to its latest thread.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.graphics.Typeface
import android.telephony.PhoneNumberUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.ui.base.BaseViewHolder
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView
import java.lang.ref.WeakReference

/**
 * One thread of the conversation list: avatar, title, snippet, time, unread count, pinned and error
 * marks. While bound it listens for contact changes, so a contact renamed shows its new name.
 */
class ConversationListViewHolder(context: WeakReference<AppCompatActivity>, itemView: View) :
    BaseViewHolder<Conversation>(context, itemView) {

    val avatarView: AvatarView = itemView.findViewById(R.id.conversation_list_avatar)
    val selectedView: ImageView = itemView.findViewById(R.id.conversation_list_selected)
    val nameView: CATextView = itemView.findViewById(R.id.conversation_list_name)
    val snippetView: CATextView = itemView.findViewById(R.id.conversation_list_snippet)
    val dateView: CATextView = itemView.findViewById(R.id.conversation_list_date)
    val unreadView: CATextView = itemView.findViewById(R.id.conversation_list_unread)
    val pinnedView: ImageView = itemView.findViewById(R.id.conversation_list_pinned)
    val errorView: ImageView = itemView.findViewById(R.id.conversation_list_error)

    /** Removed by the fragment when its view goes, so Contact keeps no destroyed rows. */
    @JvmField
    var mContactListener: Contact.UpdateListener? = null

    fun bind(conversation: Conversation, selected: Boolean) {
        mData = conversation
        nameView.text = conversation.title ?: conversation.phoneNumbers
        snippetView.text = conversation.snippet
        // A timestamp of 0 or less leaves the date empty. Otherwise the date is shown relative to
        // now at one-minute resolution, so a message 30 seconds old reads as 0 minutes ago rather
        // than in seconds.
        dateView.text = if (conversation.timestamp > 0) DateUtils.getRelativeTimeSpanString(
            conversation.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ) else ""

        val unread = conversation.hasUnreadMessages()
        nameView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        snippetView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        // The badge shows only for a count above 0: 3 shows 3, and 0 hides it even though its text
        // is still set.
        unreadView.visibility = if (conversation.unreadMessageCount > 0) View.VISIBLE else View.GONE
        unreadView.text = conversation.unreadMessageCount.toString()
        pinnedView.visibility = if (conversation.pinned) View.VISIBLE else View.GONE
        errorView.visibility = if (conversation.mHasError) View.VISIBLE else View.GONE
        selectedView.visibility = if (selected) View.VISIBLE else View.GONE
        // isActivated is set on every bind, so a reused row does not keep an earlier selection.
        itemView.isActivated = selected

        // Colours are set on each bind, so rows take the current theme whenever they are rebound.
        nameView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        snippetView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        dateView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

        avatarView.setContactName(conversation.title ?: "")
        val numbers = conversation.phoneNumbers
        // Group threads and threads without numbers keep the name-based avatar.
        if (!numbers.isNullOrEmpty() && !conversation.isGroup) {
            avatarView.assignContactFromPhone(numbers, true)
        }

        // A contact update for this thread's number refreshes the shown name.
        Contact.removeListener(mContactListener)
        mContactListener = Contact.UpdateListener { updated ->
            val current = mData ?: return@UpdateListener
            if (updated != null && !current.isGroup
                && PhoneNumberUtils.compare(updated.number, current.phoneNumbers)
            ) {
                // The rename is posted to the view's queue, so it runs on the UI thread rather
                // than inside the callback.
                itemView.post { nameView.text = updated.name }
            }
        }
        Contact.addListener(mContactListener)
    }
}
