/*
 * Maps one conversation row between SQLite and Kotlin: createStatement and indexStatements give
 * the DDL that builds the table, the companion constants name its columns, and fillFromCursor
 * copies a query result's columns into the mutable properties by name. Booleans live in integer
 * columns as 0/1 and come back true only for 1. A null sim_subscription_id comes back as -1, the
 * column's own default. As a Parcelable data class, a filled instance can be handed to another
 * screen or copied, and isGroup and hasUnreadMessages derive list state from the stored fields.
 */
package com.zenrilor.messaging.database.model

import android.database.Cursor
import android.os.Parcelable
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * A row of the app's conversation table (one thread of the phone's SMS/MMS store, under the same
 * id), with its settings. A row of type UNIFIED_NATIVE_AD_VIEW_TYPE is no thread: it carries an ad
 * for the list. messages holds preloaded messages handed to the conversation screen.
 */
@Parcelize
data class Conversation(
    var id: Long = 0,
    var title: String? = null,
    var phoneNumbers: String? = null,
    var snippet: String? = null,
    var mimeType: String? = null,
    var timestamp: Long = 0,
    var read: Boolean = true,
    var unreadMessageCount: Int = 0,
    var pinned: Boolean = false,
    var color: Int = 0,
    var ledColor: Int = 0,
    var idMatcher: String? = null,
    var imageUri: String? = null,
    var ringtoneUri: String? = null,
    var labels: String? = null,
    var simSubscriptionId: Int? = -1,
    var blocked: Boolean = false,
    var notificationsMute: Boolean = false,
    var incognito: Boolean = false,
    var archive: Boolean = false,
    var backgroundImageUri: String? = null,
    var meiMessagesRead: Boolean = true,
    var type: ConversationType = ConversationType.CONVERSATION_ITEM_VIEW_TYPE,
    var nativeAd: @RawValue NativeAd? = null,
    var messages: UIMessages? = null,
    /**
     * A message of the thread failed to send (DataSource sets it when it lists conversations); a
     * constructor property, so the copies the list shows keep it.
     */
    @JvmField
    var mHasError: Boolean = false,
) : DatabaseTable, Parcelable {

    /** More than one recipient. */
    val isGroup: Boolean
        get() = phoneNumbers?.contains(",") == true

    /**
     * Either test alone is enough: read = true with unreadMessageCount = 2 still returns true, and
     * only read = true with a count of 0 returns false.
     */
    fun hasUnreadMessages(): Boolean = !read || unreadMessageCount > 0

    /**
     * Built fresh on each read. "if not exists" lets it run on every database open without failing
     * on an existing table. phone_numbers and timestamp are not null, so an insert that leaves
     * either out fails.
     */
    @IgnoredOnParcel
    override val createStatement: String
        get() = ("create table if not exists " + TABLE + " ("
                + ID + " integer primary key, "
                + TITLE + " text, "
                + PHONE_NUMBERS + " text not null, "
                + SNIPPET + " text, "
                + MIME_TYPE + " text, "
                + TIMESTAMP + " integer not null, "
                + READ + " integer not null default 1, "
                + UNREAD_COUNT + " integer not null default 0, "
                + PINNED + " integer not null default 0, "
                + COLOR + " integer not null default 0, "
                + LED_COLOR + " integer not null default 0, "
                + ID_MATCHER + " text, "
                + IMAGE_URI + " text, "
                + RINGTONE_URI + " text, "
                + LABELS + " text, "
                + SIM_SUBSCRIPTION_ID + " integer default -1, "
                + BLOCKED + " integer not null default 0, "
                + MUTE + " integer not null default 0, "
                + INCOGNITO + " integer not null default 0, "
                + ARCHIVED + " integer not null default 0, "
                + BACKGROUND_IMAGE_URI + " text, "
                + MEI_MESSAGES_READ + " integer not null default 0);")

    /**
     * Indexes on timestamp and id_matcher speed queries that sort or filter by those columns; like
     * the table, each is skipped if it is already present.
     */
    @IgnoredOnParcel
    override val indexStatements: Array<String>
        get() = arrayOf(
            "create index if not exists conversation_timestamp_index on $TABLE ($TIMESTAMP);",
            "create index if not exists conversation_id_matcher_index on $TABLE ($ID_MATCHER);"
        )

    /** Copies the columns the cursor has; the others keep their values. */
    fun fillFromCursor(cursor: Cursor) {
        // Walks the columns by position and dispatches on their names, so a projection may hold
        // any subset in any order, and a column no branch names is ignored.
        for (i in 0 until cursor.columnCount) {
            // A null column name skips that index instead of matching a branch.
            when (cursor.getColumnName(i) ?: continue) {
                ID -> id = cursor.getLong(i)
                TITLE -> title = cursor.getString(i)
                PHONE_NUMBERS -> phoneNumbers = cursor.getString(i)
                SNIPPET -> snippet = cursor.getString(i)
                MIME_TYPE -> mimeType = cursor.getString(i)
                TIMESTAMP -> timestamp = cursor.getLong(i)
                // Any stored value other than 1 gives false; the same 0/1 test decodes every
                // boolean column below.
                READ -> read = cursor.getInt(i) == 1
                UNREAD_COUNT -> unreadMessageCount = cursor.getInt(i)
                PINNED -> pinned = cursor.getInt(i) == 1
                COLOR -> color = cursor.getInt(i)
                LED_COLOR -> ledColor = cursor.getInt(i)
                ID_MATCHER -> idMatcher = cursor.getString(i)
                IMAGE_URI -> imageUri = cursor.getString(i)
                RINGTONE_URI -> ringtoneUri = cursor.getString(i)
                LABELS -> labels = cursor.getString(i)
                // isNull is checked first so a null column yields -1, matching the column default,
                // instead of a number from getInt.
                SIM_SUBSCRIPTION_ID -> simSubscriptionId = if (cursor.isNull(i)) -1 else cursor.getInt(i)
                BLOCKED -> blocked = cursor.getInt(i) == 1
                MUTE -> notificationsMute = cursor.getInt(i) == 1
                INCOGNITO -> incognito = cursor.getInt(i) == 1
                ARCHIVED -> archive = cursor.getInt(i) == 1
                BACKGROUND_IMAGE_URI -> backgroundImageUri = cursor.getString(i)
                MEI_MESSAGES_READ -> meiMessagesRead = cursor.getInt(i) == 1
            }
        }
    }

    /**
     * The DDL above and fillFromCursor share these names, so a query built from them yields
     * columns that fillFromCursor recognises.
     */
    companion object {
        const val TABLE = "conversation"
        /**
         * "_id" is the row-id column name that Android's CursorAdapter expects.
         */
        const val ID = "_id"
        const val TITLE = "title"
        const val PHONE_NUMBERS = "phone_numbers"
        const val SNIPPET = "snippet"
        /**
         * The column is named for the snippet's mime type while the property is plain mimeType;
         * fillFromCursor pairs the two.
         */
        const val MIME_TYPE = "snippet_mime_type"
        const val TIMESTAMP = "timestamp"
        const val READ = "read"
        const val UNREAD_COUNT = "unread_count"
        const val PINNED = "pinned"
        const val COLOR = "color"
        const val LED_COLOR = "led_color"
        const val ID_MATCHER = "id_matcher"
        const val IMAGE_URI = "image_uri"
        const val RINGTONE_URI = "ringtone_uri"
        const val LABELS = "labels"
        const val SIM_SUBSCRIPTION_ID = "sim_subscription_id"
        const val BLOCKED = "blocked"
        const val MUTE = "mute"
        const val INCOGNITO = "incognito"
        const val ARCHIVED = "archived"
        const val BACKGROUND_IMAGE_URI = "background_image_uri"
        const val MEI_MESSAGES_READ = "mei_messages_read"
    }
}
