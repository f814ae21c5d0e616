/*
 * Represents one choice in a completion result as an immutable value that Moshi reads and writes.
 * Every field is nullable and defaults to null, so missing JSON keys are accepted.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
public data class CompletionChoice(
    @Json(
        name = "text"
    )
    public val text: String? = null,
    @Json(
        name = "index"
    )
    public val index: Int? = null,
    @Json(
        name = "logprobs"
    )
    public val logprobs: LogProbResult? = null,
    @Json(
        name = "finish_reason"
    )
    public val finish_reason: String? = null,
)
