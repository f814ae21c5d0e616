package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A time slot the autopilot offered to the contact; either bound may be missing.
 */
@JsonClass(generateAdapter = true)
data class AutopilotProposedSlot(
    @Json(name = "start") val start: String? = null,
    @Json(name = "end") val end: String? = null
)
