package com.zenrilor.api.models.completion

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Log probability details of a completion
 */
@JsonClass(generateAdapter = true)
data class LogProbResult(
    /**
     * the list of tokens returned from the model
     */
    @Json(name = "tokens")
    val tokens: List<String>? = null,
    /**
     * the list of log probabilities of each returned token
     */
    @Json(name = "tokenLogprobs")
    val tokenLogprobs: List<Double>? = null,
    /**
     * per returned token, the most probable tokens at its position and their log probabilities
     */
    @Json(name = "topLogprobs")
    val topLogprobs: List<Map<String, Double>>? = null,
    /**
     * the list of text offsets of each token in the tokens list
     */
    @Json(name = "textOffset")
    val textOffset: List<Int>? = null
)
