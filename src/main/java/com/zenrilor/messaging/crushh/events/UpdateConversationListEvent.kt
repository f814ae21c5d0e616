/*
 * Describes one conversation's change: either its snippet and read flag, or its title; fields the
 * chosen constructor skips stay null or false, with id defaulting to zero.
 */
package com.zenrilor.messaging.crushh.events

class UpdateConversationListEvent {
    var conversationId: Long = 0
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var read: Boolean = false
        private set

    constructor(conversationId: Long, snippet: String?, read: Boolean) {
        this.conversationId = conversationId
        this.snippet = snippet
        this.read = read
    }

    constructor(conversationId: Long, title: String?) {
        this.conversationId = conversationId
        this.title = title
    }
}
