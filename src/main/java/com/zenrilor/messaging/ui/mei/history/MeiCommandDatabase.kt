/*
 * Room database at schema version 1, with the command history table as its only entity.
 */
package com.zenrilor.messaging.ui.mei.history

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [MeiCommandEntry::class], version = 1, exportSchema = true)
abstract class MeiCommandDatabase : RoomDatabase() {
    abstract fun dao(): MeiCommandDao
}
