/*
 * Provides one Room database stored as MeiReminders.db and the DAO taken from it, both singletons
 * shared by every consumer.
 */
package com.zenrilor.messaging.di

import android.content.Context
import androidx.room.Room
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDao
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDatabase
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class MeiReminderDbModule {

    /**
     * There is no destructive fallback, so any schema version change needs a migration or Room
     * fails to open the database.
     */
    @Singleton
    @Provides
    fun providesMeiReminderDatabase(
        context: Context
    ): MeiReminderDatabase = Room.databaseBuilder(
        context,
        MeiReminderDatabase::class.java,
        "MeiReminders.db"
    ).build()

    @Singleton
    @Provides
    fun providesMeiReminderDao(
        db: MeiReminderDatabase
    ): MeiReminderDao = db.dao()
}
