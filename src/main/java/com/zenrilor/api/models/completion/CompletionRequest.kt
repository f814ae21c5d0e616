/*
 * Holds the parameters of a completion request as a value type that Moshi can serialize. Every
 * property is nullable and defaults to null, so a caller sets only the ones it needs and the rest
 * stay null.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
/**
 * The JSON key of each property is spelled exactly like the property, in camelCase, such as
 * maxTokens and presencePenalty. Changing a Json name changes the serialized key.
 */
public data class CompletionRequest(
    @Json(
        name = "model"
    )
    public val model: String? = null,
    @Json(
        name = "prompt"
    )
    public val prompt: String? = null,
    @Json(
        name = "maxTokens"
    )
    public val maxTokens: Int? = null,
    @Json(
        name = "temperature"
    )
    public val temperature: Double? = null,
    @Json(
        name = "topP"
    )
    public val topP: Double? = null,
    @Json(
        name = "n"
    )
    public val n: Int? = null,
    @Json(
        name = "stream"
    )
    public val stream: Boolean? = null,
    @Json(
        name = "logprobs"
    )
    public val logprobs: Int? = null,
    @Json(
        name = "echo"
    )
    public val echo: Boolean? = null,
    @Json(
        name = "stop"
    )
    public val stop: List<String>? = null,
    @Json(
        name = "presencePenalty"
    )
    public val presencePenalty: Double? = null,
    @Json(
        name = "frequencyPenalty"
    )
    public val frequencyPenalty: Double? = null,
    @Json(
        name = "bestOf"
    )
    public val bestOf: Int? = null,
    @Json(
        name = "user"
    )
    public val user: String? = null,
)
