/*
 * Wraps a Data payload with an error code, a state and a message. All four are optional and
 * default to null when the JSON leaves them out.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericResponse(
    @Json(name = "data")
    val data: Data? = null,
    @Json(name = "errorCode")
    val errorCode: Int? = null,
    @Json(name = "state")
    val state: String? = null,
    @Json(name = "message")
    val message: String? = null
)
