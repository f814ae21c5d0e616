/*
 * One row of Mei command history, keyed by an id that Room assigns on insert; rows are grouped per
 * contactHash and may share a requestId.
 */
package com.zenrilor.messaging.ui.mei.history

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "mei_command_history")
data class MeiCommandEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactHash: String,
    val role: String,
    val family: String?,
    val text: String,
    val payloadJson: String?,
    val status: String,
    val requestId: String,
    val createdAt: Long,
) {
    companion object
}
