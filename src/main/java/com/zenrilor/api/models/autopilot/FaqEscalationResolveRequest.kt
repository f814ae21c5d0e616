/*
 * Request body pairing an escalation id with its answer; both are required strings.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqEscalationResolveRequest(
    @Json(name = "id") val id: String,
    @Json(name = "answer") val answer: String,
)
