/*
 * Maps a draft row like the other table models: the DDL getters build the table and its
 * conversation_id index, and fillFromCursor copies any matching columns of a query result into the
 * mutable fields, leaving the rest untouched.
 */
package com.zenrilor.messaging.database.model

import android.database.Cursor

/**
 * A row of the app's draft table: text or an attachment not yet sent in a conversation.
 */
class Draft : DatabaseTable {

    var id: Long = 0
    var conversationId: Long = 0
    var data: String? = null
    var mimeType: String? = null

    /**
     * data and mime_type are not null, so a draft row needs both to be stored.
     */
    override val createStatement: String
        get() = ("create table if not exists " + TABLE + " ("
                + ID + " integer primary key, "
                + CONVERSATION_ID + " integer not null, "
                + DATA + " text not null, "
                + MIME_TYPE + " text not null);")

    /**
     * Indexing conversation_id speeds looking up the drafts of one conversation.
     */
    override val indexStatements: Array<String>
        get() = arrayOf("create index if not exists conversation_id_draft_index on $TABLE ($CONVERSATION_ID);")

    /**
     * Matches columns by name; unknown or unnamed columns are skipped, and fields with no column
     * in the cursor keep their values.
     */
    fun fillFromCursor(cursor: Cursor) {
        for (i in 0 until cursor.columnCount) {
            when (cursor.getColumnName(i) ?: continue) {
                ID -> id = cursor.getLong(i)
                CONVERSATION_ID -> conversationId = cursor.getLong(i)
                DATA -> data = cursor.getString(i)
                MIME_TYPE -> mimeType = cursor.getString(i)
            }
        }
    }

    companion object {
        const val TABLE = "draft"
        const val ID = "_id"
        const val CONVERSATION_ID = "conversation_id"
        const val DATA = "data"
        const val MIME_TYPE = "mime_type"
    }
}
