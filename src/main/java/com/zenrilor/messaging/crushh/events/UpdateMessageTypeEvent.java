package com.zenrilor.messaging.crushh.events;

/**
 * Carries no data; it only signals that listeners should refresh.
 */
public class UpdateMessageTypeEvent {
    // event- change the readonly and edittext  to emoji type changed by me
}
