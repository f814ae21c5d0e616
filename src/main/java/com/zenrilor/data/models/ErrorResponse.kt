/*
 * Moshi model of an error response body. Every field is nullable and defaults to null, so any
 * subset of keys, even an empty object, parses. Property names match the JSON keys exactly.
 */
package com.zenrilor.data.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ErrorResponse(
    @Json(name = "httpStatus")
    val httpStatus: Int? = null,

    @Json(name = "codiceErrore")
    val codiceErrore: String? = null,

    @Json(name = "descrizioneErrore")
    val descrizioneErrore: String? = null,

    @Json(name = "oicErrorCode")
    val oicErrorCode: String? = null,

    @Json(name = "message")
    val message: String? = null,

    @Json(name = "otpRequired")
    val otpRequired: Boolean? = null,

    @Json(name = "inviato")
    val inviato: String? = null,

    @Json(name = "status")
    val status: String? = null
)
