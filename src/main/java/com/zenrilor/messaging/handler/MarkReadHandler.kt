/*
 * Marks one conversation, given by the "thread_id" extra, as read. It updates the system-side
 * state through ConversationLegacy and dismisses any quick-reply popup for that thread. Only when
 * the local database is synced does it also update the DataSource copy and post a sticky list
 * event.
 */
package com.zenrilor.messaging.handler

import android.content.Context
import android.content.Intent
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity
import org.greenrobot.eventbus.EventBus

class MarkReadHandler(private val context: Context) {

    companion object {
        private val TAG = MarkReadHandler::class.java.simpleName
    }

    fun markRead(intent: Intent) {
        intent.extras?.let {
            // Bundle.getLong returns 0 when the key is absent, so a missing id is processed as
            // thread 0.
            val threadId = it.getLong("thread_id")

            ConversationLegacy(context, threadId).markRead()
            PopupReplyActivity.dismiss(threadId)

            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                DataSource.readConversation(context, threadId, false)

                // Posted sticky so a conversation list that subscribes later still receives it.
                EventBus.getDefault().postSticky(UpdateConversationListEvent(threadId, null, true))
            }
        }
    }
}
