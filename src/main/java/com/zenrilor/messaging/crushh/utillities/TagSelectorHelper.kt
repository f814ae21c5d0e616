/*
 * Turns a piece of text into a custom tag on a one-to-one conversation. addSelectedTextAsCustomTag
 * finds the single phone number from whichever message list fragment is showing. It registers a
 * publish listener on TagDataHandler, calls addCustomTag, then finishes the handler and shows a
 * snackbar. addCustomTag creates a hidden label named after the text and links it to the thread.
 * If the database is synced, it pushes the thread's label ids to DataSource. It then timestamps
 * the link and publishes the tag's timestamp data.
 */
package com.zenrilor.messaging.crushh.utillities

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import android.view.View

import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactHelper
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.messagelist.MessageInstanceManager
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.messagelist.MessageListFragment
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.whatsapp.fSnackL

import java.util.Calendar

fun addCustomTag(number: String, pContext: Context?, pView: View?, tagText: String, pCalendar: Calendar) {
    // With a null context or view, no label is created and nothing is published.
    if (pContext == null || pView == null) return

    // The user's own number is stored under a fixed pseudo thread id
    val threadId = if (number == TagDataHandler.userPhone) -10L else Utils.getThreadId(pContext, number)
    val db = ContactsDatabase(pView.context)

    // The returned id is reused for the hide, link, sync and timestamp steps below.
    val labelId = db.addLabel(Label(tagText))
    db.hideLabel(labelId)
    db.labelThread(threadId, labelId)
    if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
        val labelsIds = db.getLabelIdsFromThread(threadId)
        // Ids are joined by commas, so [3, 7] becomes "3,7"; a thread with no labels sends null.
        val labels = if (labelsIds.isNotEmpty()) TextUtils.join(",", labelsIds) else null
        DataSource.updateConversationLabels(pContext, threadId, labels)
    }
    // The link is stamped with the given calendar's time in milliseconds.
    db.timeStampLabelThread(threadId, labelId, pCalendar.timeInMillis)

    // Publishes the tag text paired with the stored timestamp data for this number and tag.
    TagDataHandler.publishTimestampValues(Pair(tagText, db.getTimestampTagsEvent(number, tagText, false)))
}

fun addSelectedTextAsCustomTag(
    mContext: Context,
    getContext: Context,
    pView: View,
    selectedText: CharSequence,
) {
    // Any context other than MessageListActivity returns without adding a tag.
    if (mContext is MessageListActivity) {
        TagDataHandler()
        // The listener is added before addCustomTag publishes, so that publish can trigger the
        // balance update.
        TagDataHandler.addPublishListener { mContext.updateTransactionBalance("Tag Data Contact Overview") }
        val argManager: MessageInstanceManager?
        if (mContext.fragment is MessageListFragmentLegacy) {
            // The legacy fragment has no MessageInstanceManager: its conversation's recipients say
            // whether the thread is a group.
            val recipients = (mContext.fragment as MessageListFragmentLegacy).mConversation.recipients
            // Exactly one recipient is required, so group and empty conversations are skipped.
            if (recipients.size != 1) return
            val number = recipients.numbers[0]

            val contact = Contact.get(number, false, false)
            val pCalendar = Calendar.getInstance()
            // getContext drives the thread lookup and DataSource sync, while the database is
            // opened from pView's context.
            addCustomTag(number, getContext, pView, selectedText.toString(), pCalendar)
            TagDataHandler.finish(ContactHelper.parseNumber(contact))
            fSnackL(mContext as CACompatActivity, String.format(mContext.getString(R.string.text_added_as_tag), selectedText))
        } else if (mContext.fragment is MessageListFragment) {
            argManager = (mContext.fragment as MessageListFragment).argManager
            // An early return on a missing manager or a group thread means the let below always
            // runs.
            if (argManager == null || argManager.isGroup) return
            argManager?.let {
                val number: String? = it.phoneNumbers
                val contact = Contact.get(number, false, false)
                val pCalendar = Calendar.getInstance()
                // A null phone number skips adding the tag, but the handler is still finished and
                // the snackbar still shows.
                number?.let {
                    addCustomTag(number, getContext, pView, selectedText.toString(), pCalendar)
                }
                TagDataHandler.finish(ContactHelper.parseNumber(contact))
                fSnackL(mContext as CACompatActivity, String.format(mContext.getString(R.string.text_added_as_tag), selectedText))
            }
        }
    }
}
