/*
 * Models a privacy settings reply parsed by Moshi: the flags, calendar and use_global keys of the
 * request without contact_hash, plus two PrivacyRules objects.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property defaults to null, so any key the server omits reads as null instead of failing.
 */
@JsonClass(generateAdapter = true)
data class PrivacyLayerResponse(
    @Json(name = "personal_dates") val personalDates: Boolean? = null,
    @Json(name = "addresses") val addresses: Boolean? = null,
    @Json(name = "financial") val financial: Boolean? = null,
    @Json(name = "third_party") val thirdParty: Boolean? = null,
    @Json(name = "phone_numbers") val phoneNumbers: Boolean? = null,
    @Json(name = "opinions") val opinions: Boolean? = null,
    @Json(name = "calendar") val calendar: String? = null,
    @Json(name = "use_global") val useGlobal: Boolean? = null,
    @Json(name = "rules") val rules: PrivacyRules? = null,
    @Json(name = "global") val global: PrivacyRules? = null
)
