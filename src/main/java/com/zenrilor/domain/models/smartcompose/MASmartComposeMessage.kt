/*
 * Holds one chat message as a role label and its text content.
 */
package com.zenrilor.domain.models.smartcompose

data class MASmartComposeMessage(
    val role: String,
    val content: String,
)
