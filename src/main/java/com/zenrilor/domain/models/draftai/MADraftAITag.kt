package com.zenrilor.domain.models.draftai

/**
 * A tag that steers a draft: its kind ("tag" unless a backend key says otherwise) and value.
 */
data class MADraftAITag(
    val type: String = "tag",
    val value: String?,
)
