/*
 * Holds an optional offset in whole seconds, read from the totalSeconds key.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OffSet(
    @Json(name="totalSeconds") val totalSeconds: Int? =null
)
