/*
 * Holds the input for a draft AI request; every field is nullable and defaults to null, so callers
 * may send any subset.
 */
package com.zenrilor.domain.models.draftai

data class MADraftAIRequest(
    val instructions: String? = null,
    val tags: List<MADraftAITag?>? = null,
    val userPersonality: ArrayList<String>? = null,
    val contactPersonality: ArrayList<String>? = null,
    val messages: List<MADraftAIMessage?>? = null,
    val contactName: String? = null,
    val userName: String? = null
)
