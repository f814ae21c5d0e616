/*
 * Holds one phone number record read from or written to JSON under the listed keys. Every property
 * is nullable and defaults to null. The capability flags arrive as a nested
 * PhoneNumberCapabilities object.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Asks Moshi for an adapter class; NumberJsonAdapter reads and writes these same thirteen keys in
 * this order.
 */
@JsonClass(generateAdapter = true)
data class Number(
        @Json(name="friendlyName") val friendlyName: String? = null,
        @Json(name="phoneNumber") val phoneNumber: String? = null,
        @Json(name="lata") val lata: String? = null,
        @Json(name="locality") val locality: String? = null,
        @Json(name="rateCenter") val rateCenter: String? = null,
        @Json(name="latitude") val latitude: String? = null,
        @Json(name="longitude") val longitude: String? = null,
        @Json(name="region") val region: String? = null,
        @Json(name="postalCode") val postalCode: String? = null,
        @Json(name="isoCountry") val isoCountry: String? = null,
        @Json(name="addressRequirements") val addressRequirements: String? = null,
        @Json(name="beta") val beta: Boolean? = null,
        @Json(name="capabilities") val capabilities: PhoneNumberCapabilities? = null
    )
