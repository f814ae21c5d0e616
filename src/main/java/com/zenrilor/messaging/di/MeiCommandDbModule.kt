/*
 * Provides one Room database stored as MeiCommandHistory.db and the DAO taken from it, both
 * singletons shared by every consumer.
 */
package com.zenrilor.messaging.di

import android.content.Context
import androidx.room.Room
import com.zenrilor.messaging.ui.mei.history.MeiCommandDao
import com.zenrilor.messaging.ui.mei.history.MeiCommandDatabase
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class MeiCommandDbModule {

    /**
     * With the destructive fallback, a schema version change that has no migration makes Room drop
     * and recreate the tables, losing stored history.
     */
    @Singleton
    @Provides
    fun providesMeiCommandDatabase(
        context: Context
    ): MeiCommandDatabase = Room.databaseBuilder(
        context,
        MeiCommandDatabase::class.java,
        "MeiCommandHistory.db"
    ).fallbackToDestructiveMigration()
        .build()

    @Singleton
    @Provides
    fun providesMeiCommandDao(
        db: MeiCommandDatabase
    ): MeiCommandDao = db.dao()
}
