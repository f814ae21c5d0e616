/*
 * Creates the stream list fragment for an opened conversation through
 * StreamInstanceManager.newInstance and keeps both the conversation and the fragment it got;
 * newInstance just forwards to onConversationOpen.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.model.Conversation

class StreamListManager {
    private var conversation: Conversation? = null
    private var streamListFragment: StreamListFragment? = null

    fun onConversationOpen(conversation: Conversation, label: Label): StreamListFragment? {
        this.conversation = conversation
                streamListFragment =
                        StreamInstanceManager.newInstance(conversation, label = label)
                // When the stored result is null, newInstance is called a second time and that
                // second result is returned but not stored.
                return streamListFragment
                        ?: StreamInstanceManager.newInstance(conversation, label = label)
    }

    fun newInstance(conversation: Conversation, label: Label): StreamListFragment? {
        return onConversationOpen(conversation, label)
    }
}
