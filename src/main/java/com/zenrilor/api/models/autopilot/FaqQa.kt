/*
 * Holds an id, question, answer and source as strings, each nullable and defaulting to null, so
 * any of them may be absent.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqQa(
    @Json(name = "id") val id: String? = null,
    @Json(name = "question") val question: String? = null,
    @Json(name = "answer") val answer: String? = null,
    @Json(name = "source") val source: String? = null,
)
