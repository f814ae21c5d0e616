/*
 * Holds one suggested text together with its anchor message, source, generation time and contact
 * hash.
 */
package com.zenrilor.messaging.smartcompose

data class SmartComposeSuggestion(
    val text: String,
    val anchorMessageId: Long,
    val anchorTimestamp: Long,
    val source: SmartComposeSource,
    val generatedAt: Long,
    val contactHash: String
)
