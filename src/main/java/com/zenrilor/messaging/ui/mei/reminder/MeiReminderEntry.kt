package com.zenrilor.messaging.ui.mei.reminder

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reminder asked for with "@mei" in a thread; kept until it fires or is canceled so that it can
 * be scheduled again after a reboot.
 */
@Entity(tableName = "mei_reminders")
data class MeiReminderEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contactHash: String,
    val threadId: Long,
    val contactName: String?,
    val text: String,
    val remindAtMillis: Long,
    val remindAtIso: String,
    val hasTime: Boolean,
    /** "scheduled", "fired" or "canceled". */
    val status: String = "scheduled",
    val calendarEventId: Long = -1L,
)
