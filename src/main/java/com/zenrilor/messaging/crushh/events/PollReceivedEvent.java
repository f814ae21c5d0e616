package com.zenrilor.messaging.crushh.events;

/**
 * Event created when a poll is received.
 */
public class PollReceivedEvent {
}
