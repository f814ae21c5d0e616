/*
 * Immutable snapshot: state name, optional last action, string data, proposed slots.
 */
package com.zenrilor.domain.models.autopilot

data class MAObjectiveState(
    val state: String,
    val lastAction: String?,
    val data: Map<String, String>,
    val proposedSlots: List<MAProposedSlot>,
)
