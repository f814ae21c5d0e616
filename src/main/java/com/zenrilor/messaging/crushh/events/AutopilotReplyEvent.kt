/*
 * Carries one thread's reply and mode; equality compares all five values.
 */
package com.zenrilor.messaging.crushh.events

data class AutopilotReplyEvent(val threadId: String, val reply: String, val mode: String, private val objectiveStatus: String, private val exchangesUsed: Int)
