package com.zenrilor.api.models.completion

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Provides the results of the completion call
 */
@JsonClass(generateAdapter = true)
data class CompletionResult(
    /**
     * id of the completion request
     */
    @Json(name = "id")
    val id: String? = null,
    /**
     * object type
     */
    @Json(name = "object")
    val `object`: String? = null,
    /**
     * time the completion was created
     */
    @Json(name = "created")
    val created: Long = 0,
    /**
     * model used for completion
     */
    @Json(name = "model")
    val model: String? = null,
    /**
     * list of completion choices
     */
    @Json(name = "choices")
    val choices: List<CompletionChoice>? = null
)
