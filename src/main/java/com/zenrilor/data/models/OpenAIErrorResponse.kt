/*
 * Moshi model wrapping an optional nested "error" object as OpenAIErrorResponse2.
 */
package com.zenrilor.data.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class OpenAIErrorResponse(
    @Json(name = "error")
    val error: OpenAIErrorResponse2? = null
)
