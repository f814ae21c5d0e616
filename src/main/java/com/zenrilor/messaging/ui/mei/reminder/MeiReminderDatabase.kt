/*
 * Room generates the implementation; dao() hands out the MeiReminderDao that MeiReminderScheduler
 * uses for every read and write of reminders.
 */
package com.zenrilor.messaging.ui.mei.reminder

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Any change to MeiReminderEntry needs a version bump and a migration.
 */
@Database(entities = [MeiReminderEntry::class], version = 1, exportSchema = false)
abstract class MeiReminderDatabase : RoomDatabase() {
    abstract fun dao(): MeiReminderDao
}
