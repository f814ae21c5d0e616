/*
 * Binds a cursor-backed Conversation to a thread row, and the holder is itself the
 * Contact.UpdateListener. bind fills the views and then re-registers the holder with Contact.
 * onUpdate redraws the names when a contact matching one of the recipients changes. The unread
 * badge and pinned mark are always hidden here, so unread shows only as bold text.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.ui.base.ClickyViewHolder
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView

/**
 * One thread of ConversationListFragmentLegacy: avatar, recipients' names, snippet, time, unread and
 * error marks. While bound it listens for contact changes (the fragment removes it on destroy), so a
 * recipient renamed shows the new name.
 */
class ConversationListViewHolderLegacy(context: AppCompatActivity?, itemView: View) :
    ClickyViewHolder<Conversation>(context, itemView), Contact.UpdateListener {

    val avatarView: AvatarView = itemView.findViewById(R.id.conversation_list_avatar)
    val selectedView: ImageView = itemView.findViewById(R.id.conversation_list_selected)
    val nameView: CATextView = itemView.findViewById(R.id.conversation_list_name)
    val snippetView: CATextView = itemView.findViewById(R.id.conversation_list_snippet)
    val dateView: CATextView = itemView.findViewById(R.id.conversation_list_date)
    val unreadView: CATextView = itemView.findViewById(R.id.conversation_list_unread)
    val pinnedView: ImageView = itemView.findViewById(R.id.conversation_list_pinned)
    val errorView: ImageView = itemView.findViewById(R.id.conversation_list_error)

    fun bind(conversation: Conversation, selected: Boolean) {
        mData = conversation
        val recipients = conversation.recipients
        nameView.text = recipients.formatNames(", ")
        snippetView.text = conversation.snippet
        // A date of 0 or less shows nothing; otherwise it is shown relative to now at one-minute
        // resolution.
        dateView.text = if (conversation.date > 0) DateUtils.getRelativeTimeSpanString(
            conversation.date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ) else ""

        val unread = conversation.hasUnreadMessages()
        nameView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        snippetView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        // These rows never show the unread badge or the pin mark.
        unreadView.visibility = View.GONE
        pinnedView.visibility = View.GONE
        errorView.visibility = if (conversation.hasError()) View.VISIBLE else View.GONE
        selectedView.visibility = if (selected) View.VISIBLE else View.GONE
        itemView.isActivated = selected

        nameView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        snippetView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        dateView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())

        val numbers = recipients.numbers
        // The avatar's name is the joined recipient names read back from nameView.
        avatarView.setContactName(nameView.text.toString())
        // Only a one-recipient thread gets a phone-based avatar; a thread with two or more
        // recipients keeps the name-based one.
        if (numbers.size == 1) avatarView.assignContactFromPhone(numbers[0], true)

        // Removing before adding keeps one registration per holder, however often it is rebound.
        Contact.removeListener(this)
        Contact.addListener(this)
    }

    /** A recipient's contact changed: the names are shown again. */
    override fun onUpdate(updated: Contact?) {
        val conversation = mData ?: return
        // A redraw happens only when a recipient number is exactly equal as a string to the
        // contact's number; a null contact is ignored.
        if (updated == null || conversation.recipients.numbers.none { it == updated.number }) return
        // The names are formatted again from conversation.recipients rather than taken from
        // updated, and they are set on the UI thread through post.
        itemView.post { nameView.text = conversation.recipients.formatNames(", ") }
    }
}
