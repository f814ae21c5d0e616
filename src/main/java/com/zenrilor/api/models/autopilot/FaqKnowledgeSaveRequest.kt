/*
 * Request to save a question and answer pair; id is optional and defaults to null when omitted.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqKnowledgeSaveRequest(
    @Json(name = "question") val question: String,
    @Json(name = "answer") val answer: String,
    @Json(name = "id") val id: String? = null,
)
