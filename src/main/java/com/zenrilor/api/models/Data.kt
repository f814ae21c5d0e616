/*
 * Moshi model that holds one optional field per kind of payload: numbers, phone number, message,
 * choices and the four autopilot sections. Every field is nullable and defaults to null, so a
 * parsed response fills only the keys it contains and leaves the rest null.
 */
package com.zenrilor.api.models

import com.zenrilor.api.models.autopilot.AutopilotConfigResponse
import com.zenrilor.api.models.autopilot.FaqEscalationsResponse
import com.zenrilor.api.models.autopilot.FaqKnowledgeResponse
import com.zenrilor.api.models.autopilot.PrivacyLayerResponse
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Data (
  @Json(name = "numbers")
  val numbers: List<Number>? = null,
  
  @Json(name = "incomingPhoneNumber")
  val incomingPhoneNumber: IncomingPhoneNumber? = null,
  
  @Json(name = "message")
  val message: Message? = null,

  @Json(name = "choices")
  val choices: List<String>? = null,

  @Json(name = "autopilotConfig")
  val autopilotConfig: AutopilotConfigResponse? = null,

  @Json(name = "privacyLayer")
  val privacyLayer: PrivacyLayerResponse? = null,

  @Json(name = "faqKnowledge")
  val faqKnowledge: FaqKnowledgeResponse? = null,

  @Json(name = "faqEscalations")
  val faqEscalations: FaqEscalationsResponse? = null
)
