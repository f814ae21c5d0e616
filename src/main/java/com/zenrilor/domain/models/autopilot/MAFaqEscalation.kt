/*
 * Immutable pair of an id and a question, with no answer.
 */
package com.zenrilor.domain.models.autopilot

data class MAFaqEscalation(
    val id: String,
    val question: String,
)
