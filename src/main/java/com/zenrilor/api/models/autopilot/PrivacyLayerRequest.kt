/*
 * Carries privacy toggles under snake_case JSON keys: six required Boolean flags, plus an optional
 * calendar, contact_hash and use_global that default to null.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The six non-null Booleans have no defaults, so JSON that lacks any of them cannot be read.
 */
@JsonClass(generateAdapter = true)
data class PrivacyLayerRequest(
    @Json(name = "personal_dates") val personalDates: Boolean,
    @Json(name = "addresses") val addresses: Boolean,
    @Json(name = "financial") val financial: Boolean,
    @Json(name = "third_party") val thirdParty: Boolean,
    @Json(name = "phone_numbers") val phoneNumbers: Boolean,
    @Json(name = "opinions") val opinions: Boolean,
    @Json(name = "calendar") val calendar: String? = null,
    @Json(name = "contact_hash") val contactHash: String? = null,
    @Json(name = "use_global") val useGlobal: Boolean? = null,
)
