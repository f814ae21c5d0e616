/*
 * Holds one chat message with its text, a required role and an optional name; the Json annotations
 * fix the key names and enum strings used in JSON.
 */
package com.zenrilor.api.models.draftai

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DraftAIMessage(
    @Json(name = "content")
    val content: String = "",
    @Json(name = "role")
    val role: Role,
    @Json(name = "name")
    val name: String? = ""
) {
    enum class Role(private val value: String) {
        @Json(name = "system")
        System("system"),
        @Json(name = "user")
        User("user"),
        @Json(name = "assistant")
        Assistant("assistant")
    }
}
