/*
 * Holds an FAQ escalation's id and question, both optional strings defaulting to null.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaqEscalation(
  @Json(name = "id")
  val id: String? = null,
  @Json(name = "question")
  val question: String? = null
)
