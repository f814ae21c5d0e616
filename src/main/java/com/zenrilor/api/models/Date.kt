/*
 * Holds an optional calendar date as year, month and day numbers, each null when absent.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Date(
    @Json(name = "year")
    val year: Int? = null,
    @Json(name = "month")
    val month: Int? = null,
    @Json(name = "day")
    val day: Int? = null
)
