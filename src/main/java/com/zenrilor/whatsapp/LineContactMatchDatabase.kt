/*
 * Room database whose only table holds LineContactMatch rows, stored in LineContactMatch.db.
 * getDatabase builds it on the first call from the application context, so no passed activity is
 * retained, and then keeps returning the instance stored in the companion field.
 */
package com.zenrilor.whatsapp

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LineContactMatch::class], version = 1, exportSchema = false)
abstract class LineContactMatchDatabase: RoomDatabase() {
    abstract fun lineContactMatchDao(): LineContactMatchDao

    companion object {
        private var INSTANCE: LineContactMatchDatabase? = null
        fun getDatabase(context: Context): LineContactMatchDatabase {
            if (INSTANCE == null) {
                synchronized(LineContactMatchDatabase::class) {
                    INSTANCE = Room.databaseBuilder(context.applicationContext, LineContactMatchDatabase::class.java, "LineContactMatch.db").build()
                }
            }
            return INSTANCE!!
        }
    }
}
