/*
 * Holds the four fields of an error object, each a nullable string that defaults to null when the
 * JSON omits it.
 */
package com.zenrilor.data.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OpenAIErrorResponse2(
    @Json(name = "message")
    val message: String? = null,
    @Json(name = "type")
    val type: String? = null,
    @Json(name = "param")
    val param: String? = null,
    @Json(name = "code")
    val code: String? = null
)
