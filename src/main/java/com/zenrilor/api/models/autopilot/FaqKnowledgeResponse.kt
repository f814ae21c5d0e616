/*
 * Response carrying FAQ question-answer knowledge entries, a status and an id; each is optional
 * and defaults to null.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqKnowledgeResponse(
    @Json(name = "knowledge") val knowledge: List<FaqQa>? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "id") val id: String? = null,
)
