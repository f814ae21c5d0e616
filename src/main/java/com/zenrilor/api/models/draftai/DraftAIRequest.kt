/*
 * Carries a drafting request in which every field is nullable and defaults to null, so any subset
 * of keys may be sent or omitted; each Json annotation keeps the key equal to its property name.
 */
package com.zenrilor.api.models.draftai

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DraftAIRequest(
    @Json(name = "instructions")
    val instructions: String? = null,
    @Json(name = "tags")
    val tags: List<DraftAITag>? = null,
    @Json(name = "userPersonality")
    val userPersonality: List<String>? = null,
    @Json(name = "contactPersonality")
    val contactPersonality: List<String>? = null,
    @Json(name = "messages")
    val messages: List<DraftAIMessage>? = null,
    @Json(name = "contactName")
    val contactName: String? = null,
    @Json(name = "userName")
    val userName: String? = null,
    @Json(name = "contactHash")
    val contactHash: String? = null
)
