/*
 * Holds optional hour, minute, second and nano counts, each defaulting to null; no range checks
 * are made.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Time(
        @Json(name = "hour")
        val hour: Int? = null,
        @Json(name = "minute")
        val minute: Int? = null,
        @Json(name = "second")
        val second: Int? = null,
        @Json(name = "nano")
        val nano: Int? = null
)
