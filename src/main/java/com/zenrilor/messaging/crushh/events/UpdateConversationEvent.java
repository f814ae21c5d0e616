package com.zenrilor.messaging.crushh.events;

/**
 * Carries no data; it only signals that listeners should refresh.
 */
public class UpdateConversationEvent {
    // event- a last message has been received check and get Polls
}
