/*
 * Opens a conversation's message screen once up to 20 of its messages are loaded on the IO
 * dispatcher, so the screen starts with them attached. It must be called from a coroutine.
 */
package com.zenrilor.messaging.ui.conversationlist

import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.database.model.UIMessages
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openConversation(activity: CACompatActivity, conversation: Conversation) {
    // Preload the first messages off the main thread before opening the conversation
    val messages = withContext(Dispatchers.IO) {
        // The limit of 20 caps how many messages are read before the screen opens.
        val messages: List<Message> = DataSource.getMessageListWithLimit(activity, conversation.id, 20)
        messages
    }

    // The copy carries the loaded list in its messages field and leaves the passed conversation
    // unchanged.
    MessageListActivity.launch(
        activity,
        conversation.copy(messages = UIMessages(messages)),
        -1L,
        null,
        true,
        null,
        false,
        -1L,
        ""
    )
}
