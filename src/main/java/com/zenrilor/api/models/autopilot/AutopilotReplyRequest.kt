package com.zenrilor.api.models.autopilot

import com.zenrilor.api.models.draftai.DraftAIMessage
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Generate a reply for autopilot mode. */
@JsonClass(generateAdapter = true)
data class AutopilotReplyRequest(
  @Json(name = "contact_hash")
  val contactHash: String,
  @Json(name = "incoming_message")
  val incomingMessage: String,
  @Json(name = "messages")
  val messages: List<DraftAIMessage>? = null
)
