/*
 * Names the conversation whose message list changed, with optional new text and a type.
 */
package com.zenrilor.messaging.crushh.events

import com.zenrilor.messaging.database.model.Message

class UpdateMessageListEvent constructor(val conversationId: Long, val newMessageText: String? = null, val messageType: Int = 1) {
    private var message: Message? = null

    /**
     * The conversation id is read from the given message.
     */
    constructor(message: Message) : this(message.conversationId) {
        this.message = message
    }
}
