/*
 * Builds a plain-text summary of one conversation and shows it in a single-button CADialog. It
 * counts the thread's messages and media through DataSource, formats the name, numbers and last
 * activity as lines joined by newlines, and returns early without a context or a conversation. The
 * fragment manager passed in is kept but not read by showDetails.
 */
package com.zenrilor.messaging.ui.dialog.conversationdetails

import androidx.fragment.app.FragmentManager
import com.zenrilor.R
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import java.text.DateFormat
import java.util.Date

/**
 * The "Details" of a thread: its name, numbers, how many messages and media it holds and when it
 * was last active.
 */
class ConversationDetailsDialog(
    private val context: CACompatActivity?,
    private val fragmentManager: FragmentManager
) {

    fun showDetails(conversation: Conversation?) {
        val ctx = context ?: return
        if (conversation == null) return
        // Asks for up to Int.MAX_VALUE messages so the count covers the whole thread rather than a
        // page of it.
        val messages = DataSource.getMessages(ctx, conversation.id, Int.MAX_VALUE).size
        val media = DataSource.getMediaMessages(ctx, conversation.id).size
        val text = StringBuilder()
        // The name line falls back to the phone numbers and then to an empty string, so it always
        // appears, even for an untitled thread.
        text.append(ctx.getString(R.string.details_name, conversation.title ?: conversation.phoneNumbers ?: ""))
        text.append('\n').append(ctx.getString(R.string.details_numbers, conversation.phoneNumbers ?: ""))
        text.append('\n').append(ctx.getString(R.string.details_messages, messages))
        text.append('\n').append(ctx.getString(R.string.details_media, media))
        // A timestamp of zero or below leaves out the last-activity line entirely instead of
        // printing a start-of-epoch date.
        if (conversation.timestamp > 0) {
            text.append('\n').append(ctx.getString(R.string.details_last_activity,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(conversation.timestamp))))
        }
        CADialog()
            .setContext(ctx)
            .setTitle(R.string.menu_details)
            .setMessage(text.toString())
            .setPositiveButton(R.string.close_advanced)
            .show()
    }
}
