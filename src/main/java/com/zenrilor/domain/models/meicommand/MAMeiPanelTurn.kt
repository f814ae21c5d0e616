package com.zenrilor.domain.models.meicommand

/**
 * Mensaje de la terminal: { role, content }.
 */
data class MAMeiPanelTurn(
    val role: String,
    val content: String
)
