/*
 * Immutable question-and-answer record with an id and a source string.
 */
package com.zenrilor.domain.models.autopilot

data class MAFaqQa(
    val id: String,
    val question: String,
    val answer: String,
    val source: String,
)
