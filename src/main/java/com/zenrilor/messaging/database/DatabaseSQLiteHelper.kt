/*
 * Creates and migrates the app's SQLite message database, file "messages_improved.db" at schema
 * version 12. On a fresh install it builds the tables and indexes that each table model supplies.
 * On an older install it applies each column change or cleanup step above the stored version, in
 * ascending order. Write-ahead logging is switched on each time a connection is configured.
 */
package com.zenrilor.messaging.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.zenrilor.messaging.database.model.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.DatabaseTable
import com.zenrilor.messaging.database.model.Draft
import com.zenrilor.messaging.database.model.Message

/**
 * The version passed here must match the highest step in onUpgrade. A device at version 12 gets no
 * migrations.
 */
class DatabaseSQLiteHelper(context: Context) : SQLiteOpenHelper(context, "messages_improved.db", null, 12) {

    // These are run in the order they appear in the array
    private val tables: Array<DatabaseTable> = arrayOf(
            Contact(),
            Conversation(),
            Message(),
            Draft()
    )

    /**
     * Each table's index statements run right after its own CREATE, before the next table is
     * created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.v("DatabaseSQLiteHelper", "onCreate Version number is ${db.version}")
        for (table in tables) {
            db.execSQL(table.createStatement)
            for (indexStatement in table.indexStatements) {
                db.execSQL(indexStatement)
            }
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // onConfigure runs before onCreate or onUpgrade on every open, so every schema step
        // already runs with write-ahead logging.
        db.enableWriteAheadLogging()
    }

    /**
     * Overriding this with only a log replaces SQLiteOpenHelper's default, which throws on a
     * downgrade, so the existing tables and data are kept as they are.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.d("DatabaseSQLLiteHelper", "onDowngrade oldversion: $oldVersion newVersion: $newVersion")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("DatabaseSQLLiteHelper", "onUpgrade oldversion: $oldVersion newVersion: $newVersion")

        // The checks are independent and cumulative. Upgrading from version 9 runs the steps for
        // 10, 11 and 12 in that order.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE message ADD message_from_number text")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE message ADD sim_subscription_id integer default -1")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE message ADD sim_subscription_slot integer default -1")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE message ADD message_flag text")
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE message ADD error_code integer default 0")
        }
        if (oldVersion < 8) {
            // Failures are caught and printed, so if this ALTER fails (for example, because the
            // column already exists) the later steps still run.
            try {
                db.execSQL("ALTER TABLE conversation ADD mei_messages_read integer not null default 0")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE message ADD delay_advanced integer default 0")
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE message ADD message_flag_type integer default 0")
        }
        // Migration 11: Clean up duplicate messages
        // Keep the lowest _id when duplicates exist within same conversation+timestamp+data+type
        if (oldVersion < 11) {
            // Keeps one row per group of conversation_id, timestamp, data and type. For example,
            // if rows 5 and 8 share all four values, row 8 is deleted. SQLite's GROUP BY puts
            // NULLs together, so rows that both have NULL data also count as duplicates.
            db.execSQL("DELETE FROM message WHERE _id NOT IN (SELECT MIN(_id) FROM message GROUP BY conversation_id, timestamp, data, type)")
        }
        // Migration 12: Add media dimension columns
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE message ADD media_width integer default 0")
            db.execSQL("ALTER TABLE message ADD media_height integer default 0")
        }
    }

    companion object

}
