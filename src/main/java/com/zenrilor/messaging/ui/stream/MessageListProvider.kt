/*
 * Hands out the binding's message list view on demand, as a function callers can invoke instead of
 * holding the binding.
 */
package com.zenrilor.messaging.ui.stream

import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messaging.ui.views.MessageListRecyclerView

class MessageListProvider(private val binding : FragmentStreamNewBinding) : (() -> MessageListRecyclerView) {
    override fun invoke() : MessageListRecyclerView {
        return binding.messageList
    }
}
