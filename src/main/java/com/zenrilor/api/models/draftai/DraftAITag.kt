/*
 * Type/value pair for Moshi JSON; type defaults to "tag", and value is nullable.
 */
package com.zenrilor.api.models.draftai

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DraftAITag(
    @Json(name = "type")
    val type: String = "tag",
    @Json(name = "value")
    val value: String?
)
