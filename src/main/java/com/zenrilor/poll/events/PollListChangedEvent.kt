/*
 * Declares a class with no fields, so an instance carries no data.
 */
package com.zenrilor.poll.events

class PollListChangedEvent
