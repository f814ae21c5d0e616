/*
 * Bundles the inputs for one smart-compose call: the message list, user and contact hashes, and a
 * source are required, while instructions, personalities, contact name, business context and local
 * time are optional.
 */
package com.zenrilor.domain.models.smartcompose

data class MASmartComposeRequest(
    val instructions: String? = null,
    val userPersonality: List<String>? = null,
    val contactPersonality: List<String>? = null,
    val messages: List<MASmartComposeMessage>,
    val userHash: String,
    val contactHash: String,
    val contactName: String? = null,
    val source: String,
    val includeBusinessContext: Boolean = false,
    val userLocalTime: String? = null,
)
