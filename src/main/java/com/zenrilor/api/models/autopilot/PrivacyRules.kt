/*
 * Holds seven optional privacy settings, six boolean flags and a calendar string, each defaulting
 * to null. The Json annotations supply the snake_case keys, and generateAdapter requests a
 * generated Moshi adapter.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class PrivacyRules(
  @Json(name = "personal_dates")
  public val personalDates: Boolean? = null,
  @Json(name = "addresses")
  public val addresses: Boolean? = null,
  @Json(name = "financial")
  public val financial: Boolean? = null,
  @Json(name = "third_party")
  public val thirdParty: Boolean? = null,
  @Json(name = "phone_numbers")
  public val phoneNumbers: Boolean? = null,
  @Json(name = "opinions")
  public val opinions: Boolean? = null,
  @Json(name = "calendar")
  public val calendar: String? = null
)
