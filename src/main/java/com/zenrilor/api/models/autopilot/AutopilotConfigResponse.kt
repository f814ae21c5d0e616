/*
 * Holds the autopilot settings read back from the API, with every field nullable and null by
 * default, so any key missing from the JSON becomes null. It adds usage and objective progress
 * fields and has no contact_hash.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set, Moshi uses a dedicated adapter for this class, built the same way as
 * the request adapter.
 */
@JsonClass(generateAdapter = true)
data class AutopilotConfigResponse(
    @Json(name = "enabled") val enabled: Boolean? = null,
    @Json(name = "mode") val mode: String? = null,
    @Json(name = "objective") val objective: String? = null,
    @Json(name = "objective_params") val objectiveParams: Map<String, String>? = null,
    @Json(name = "tone") val tone: String? = null,
    @Json(name = "max_exchanges") val maxExchanges: Int? = null,
    @Json(name = "active_hours") val activeHours: AutopilotActiveHours? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "scheduled_delay") val scheduledDelay: AutopilotScheduledDelay? = null,
    @Json(name = "exchanges_used") val exchangesUsed: Int? = null,
    @Json(name = "objective_result") val objectiveResult: Map<String, String>? = null,
    @Json(name = "objective_state") val objectiveState: AutopilotObjectiveState? = null
)
