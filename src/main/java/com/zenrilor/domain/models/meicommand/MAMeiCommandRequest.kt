/*
 * Bundles a command's text, the smart-compose message history, user and contact hashes, and
 * optional context such as the family hint, panel turns, personalities and calendar.
 */
package com.zenrilor.domain.models.meicommand

import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage

/**
 * Only text, messages, both hashes and clientRequestId must be supplied; every other field
 * defaults to null or an empty list.
 */
data class MAMeiCommandRequest (
    val text: String,
    val messages: List<MASmartComposeMessage>,
    val userHash: String,
    val contactHash: String,
    val contactName: String? = null,
    val userLocalTime: String? = null,
    val commandHint: MAMeiCommandFamily? = null,
    val panelContext: List<MAMeiPanelTurn> = emptyList(),
    val userPersonality: List<String>? = null,
    val contactPersonality: List<String>? = null,
    val calendar: String? = null,
    val clientRequestId: String,
)
