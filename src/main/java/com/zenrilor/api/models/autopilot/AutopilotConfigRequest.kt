/*
 * Carries an autopilot configuration for JSON, with snake_case names set by @Json. Only
 * objectiveParams, activeHours and scheduledDelay default to null, and every other field must be
 * given and cannot be null.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AutopilotConfigRequest(
    @Json(name = "contact_hash") val contactHash: String,
    @Json(name = "enabled") val enabled: Boolean,
    @Json(name = "mode") val mode: String,
    @Json(name = "objective") val objective: String,
    @Json(name = "objective_params") val objectiveParams: Map<String, String>? = null,
    @Json(name = "tone") val tone: String,
    @Json(name = "max_exchanges") val maxExchanges: Int,
    @Json(name = "active_hours") val activeHours: AutopilotActiveHours? = null,
    @Json(name = "language") val language: String,
    @Json(name = "scheduled_delay") val scheduledDelay: AutopilotScheduledDelay? = null
)
