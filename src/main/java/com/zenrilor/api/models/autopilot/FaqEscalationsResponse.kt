/*
 * Response holding escalations, status and kb_id; each is optional and defaults to null when
 * absent.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqEscalationsResponse(
    @Json(name = "escalations") val escalations: List<FaqEscalation>? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "kb_id") val kbId: String? = null,
)
