package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A delay between min and max */
@JsonClass(generateAdapter = true)
data class AutopilotScheduledDelay(
  @Json(name = "min")
  val min: Int,
  @Json(name = "max")
  val max: Int
)
