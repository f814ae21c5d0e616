package com.zenrilor.domain.models.autopilot

/**
 * A proposed time slot with both bounds set.
 */
data class MAProposedSlot(
    val start: String,
    val end: String,
)
