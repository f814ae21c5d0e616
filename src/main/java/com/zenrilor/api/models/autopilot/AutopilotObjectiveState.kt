package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Where the autopilot stands on its objective with one contact.
 */
@JsonClass(generateAdapter = true)
data class AutopilotObjectiveState(
    @Json(name = "state") val state: String? = null,
    @Json(name = "last_action") val lastAction: String? = null,
    @Json(name = "data") val data: Map<String, String>? = null,
    @Json(name = "proposed_slots") val proposedSlots: List<AutopilotProposedSlot>? = null
)
