/*
 * Combines an optional Date and Time; either part may be null.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DateTime(
    @Json(name = "date")
    val date: Date? = null,
    @Json(name = "time")
    val time: Time? = null
)
