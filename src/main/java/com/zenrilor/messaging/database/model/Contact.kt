/*
 * Maps one row of the contact table to a mutable object. The companion constants name the columns,
 * createStatement builds the table from those same names, and fillFromCursor copies matching
 * columns of a query result into the fields. Reading matches by column name rather than position,
 * so a cursor with any subset or order of columns works. Fields for columns the cursor lacks keep
 * their current values.
 */
package com.zenrilor.messaging.database.model

import android.database.Cursor

open class Contact : DatabaseTable {

    var id: Long = 0
    var phoneNumber: String? = null
    var idMatcher: String? = null
    var name: String? = null
    /**
     * Stays 4 until fillFromCursor reads a type column.
     */
    var type: Int? = 4
    var color: Int? = null
    var meiUserId: Long = -1
    var meiUserOnlineStatus = false
    var meiUserLoginStatus = false
    var meiUserPublicKey: String? = null
    var meiUserRcsStatus = false
    var meiUpdatedAt: Long = 0

    /**
     * Uses "if not exists", so running it again leaves an existing table and its rows untouched;
     * phone number, id matcher, name and color are declared not null.
     */
    override val createStatement: String
        get() {
            return ("create table if not exists " + TABLE + " ("
                    + ID + " integer primary key, "
                    + PHONE_NUMBER + " varchar(255) not null, "
                    + ID_MATCHER + " text not null, "
                    + NAME + " varchar(255) not null, "
                    + TYPE + " integer, "
                    + COLOR + " integer not null, "
                    + MEI_USER_ID + " integer default -1, "
                    + MEI_USER_STATUS + " integer not null default 0, "
                    + MEI_USER_LOGIN_STATUS + " integer not null default 0, "
                    + MEI_USER_PUBLIC_KEY + " text default '', "
                    + MEI_USER_RCS_STATUS + " integer not null default 0, "
                    + MEI_USER_UPDATED_AT + " datetime);")
        }

    /**
     * Empty, so the table gets no indexes beyond its primary key.
     */
    override val indexStatements: Array<String>
        get() {
            return arrayOf(
            )
        }

    open fun fillFromCursor(cursor: Cursor) {
        for (i in 0 until cursor.columnCount) {
            // A null column name is skipped, and names that match no constant fall through the
            // when and are ignored.
            val columnName = cursor.getColumnName(i) ?: continue
            when (columnName) {
                ID -> {
                    id = cursor.getLong(i)
                }
                PHONE_NUMBER -> {
                    phoneNumber = cursor.getString(i)
                }
                ID_MATCHER -> {
                    idMatcher = cursor.getString(i)
                }
                NAME -> {
                    name = cursor.getString(i)
                }
                TYPE -> {
                    type = cursor.getInt(i)
                }
                COLOR -> {
                    color = cursor.getInt(i)
                }
                MEI_USER_ID -> {
                    meiUserId = cursor.getLong(i)
                }
                MEI_USER_STATUS -> {
                    // Only a stored 1 gives true, while 0 or any other value, such as 2, gives
                    // false; the login and RCS flags are read the same way.
                    meiUserOnlineStatus = cursor.getInt(i) == 1
                }
                MEI_USER_LOGIN_STATUS -> {
                    meiUserLoginStatus = cursor.getInt(i) == 1
                }
                MEI_USER_PUBLIC_KEY -> {
                    meiUserPublicKey = cursor.getString(i)
                }
                MEI_USER_RCS_STATUS -> {
                    meiUserRcsStatus = cursor.getInt(i) == 1
                }
                MEI_USER_UPDATED_AT -> {
                    // The column is declared datetime but is read back as a long.
                    meiUpdatedAt = cursor.getLong(i)
                }
            }
        }
    }

    companion object {
        const val TABLE = "contact"
        const val ID = "_id"
        const val PHONE_NUMBER = "phone_number"
        const val ID_MATCHER = "id_matcher"
        const val NAME = "name"
        const val TYPE = "type"
        const val COLOR = "color"
        const val MEI_USER_ID = "mei_user_id"
        const val MEI_USER_STATUS = "mei_user_status"
        const val MEI_USER_LOGIN_STATUS = "mei_user_login_status"
        const val MEI_USER_PUBLIC_KEY = "mei_user_public_key"
        /**
         * The stored column is named mei_user_rcs_enabled, so queries must use this constant
         * rather than a guessed name.
         */
        const val MEI_USER_RCS_STATUS = "mei_user_rcs_enabled"
        const val MEI_USER_UPDATED_AT = "mei_user_updated_at"
    }

}
