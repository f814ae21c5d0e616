/*
 * Pairs a generated draft text with a privately held credits-debited flag.
 */
package com.zenrilor.domain.models.smartcompose

data class MASmartComposeResult(
    val draft: String,
    private val creditsDebited: Boolean,
)
