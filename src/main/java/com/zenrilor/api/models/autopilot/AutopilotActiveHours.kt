/*
 * Holds optional start and end strings, each null when missing from JSON.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AutopilotActiveHours(
    @Json(name = "start") val start: String? = null,
    @Json(name = "end") val end: String? = null
)
