/*
 * Keeps the app's SQLite copy of conversations, messages and contacts behind one singleton. Every
 * public method gets the shared writable database through db(), which builds the helper on first
 * use and rebuilds it when the running application context changes. ensureActionable drops the
 * helper so the database is opened again. Bulk writes (contacts, phone threads, user details,
 * deleting a thread) run inside transactions, while single-row edits go straight through update or
 * delete keyed by id. Rows are built by conversationValues and messageValues and read back through
 * the models' fillFromCursor, either into lists or as open cursors that the caller closes.
 */
package com.zenrilor.messaging.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.database.model.Contact
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.model.CUser

/**
 * The app's own store of conversations, messages and contacts (DatabaseSQLiteHelper's tables), a
 * copy of the phone's SMS/MMS threads under the same thread ids, with what the app adds to them
 * (labels, pins, mute, stream cards, scheduled and expiring messages, ...).
 */
object DataSource {
    private const val TAG = "DataSource"

    /**
     * Built lazily by db(). It is null before the first call and after ensureActionable; only the
     * two synchronized methods assign it.
     */
    @Volatile
    private var helper: DatabaseSQLiteHelper? = null
    /**
     * The context the current helper was built with. db() compares it by identity to decide
     * whether to rebuild.
     */
    private var helperContext: Context? = null

    /** The running application's store: a helper left from an earlier application holds a stale file. */
    @Synchronized
    private fun db(context: Context): SQLiteDatabase {
        // Keys the helper on the application context when there is one, and on the given context
        // otherwise.
        val app = context.applicationContext ?: context
        // Rebuilds when there is no helper, or when the caller's context is the running
        // application and is a different object from the one the helper holds. Any other
        // mismatched context keeps the existing helper.
        if (helper == null || (helperContext !== app && app === MessagingApp.application)) {
            helper = DatabaseSQLiteHelper(app)
            helperContext = app
        }
        // writableDatabase opens, creating or upgrading if needed, on first use and then returns
        // the same open connection while the helper stays open.
        return helper!!.writableDatabase
    }

    /** Opens the database again after a failure (a closed or locked connection). */
    @Synchronized
    fun ensureActionable(context: Context) {
        // A failing close is only logged, so the reset below still happens.
        try {
            helper?.close()
        } catch (e: Exception) {
            Log.w(TAG, "close failed", e)
        }
        // Clearing the helper makes db() build a new one. Calling db() right away reopens the file
        // here rather than on the next query.
        helper = null
        db(context)
    }

    // ---------------------------------------------------------------- contacts

    fun insertContacts(context: Context, contacts: List<Contact>, listener: ProgressUpdateListener?) {
        val db = db(context)
        // One transaction for the whole list. If anything throws, endTransaction rolls back every
        // contact written so far.
        db.beginTransaction()
        try {
            contacts.forEachIndexed { index, contact ->
                val values = ContentValues(6)
                // Ids of 0 or less are left out so the table assigns one. A positive id combined
                // with CONFLICT_REPLACE overwrites the stored row with that id.
                if (contact.id > 0) values.put(Contact.ID, contact.id)
                values.put(Contact.PHONE_NUMBER, contact.phoneNumber ?: "")
                // The id matcher is the key that getContacts and updateContacts look contacts up
                // by. It is derived from the number when the contact carries none.
                values.put(Contact.ID_MATCHER, contact.idMatcher ?: SmsMmsUtils.createIdMatcher(contact.phoneNumber ?: ""))
                // A contact without a name is stored under its number, and with neither it is
                // stored as the empty string.
                values.put(Contact.NAME, contact.name ?: contact.phoneNumber ?: "")
                values.put(Contact.TYPE, contact.type)
                values.put(Contact.COLOR, contact.color ?: 0)
                db.insertWithOnConflict(Contact.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                // Percentage after each row. For example, 3 contacts report 33, 66 and 100. The
                // loop body only runs for a non-empty list, so the size is never zero here.
                listener?.onProgressUpdate((index + 1) * 100 / contacts.size)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // onDone is reached only after the transaction committed; an exception skips it.
        listener?.onDone()
    }

    /** The stored contacts of the comma separated numbers. */
    fun getContacts(context: Context, phoneNumbers: String?): List<Contact> {
        // Splits on commas, trims and drops blanks, so " 5551234 , ,5559876" gives two numbers. A
        // null input returns an empty list.
        val numbers = phoneNumbers?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return emptyList()
        // Input that is all blanks leaves no numbers. Without this check the where clause would be
        // empty and every contact would match.
        if (numbers.isEmpty()) return emptyList()
        val matchers = numbers.map { SmsMmsUtils.createIdMatcher(it) }
        // One placeholder comparison per number, joined with OR. The matchers are bound in the
        // same order, so the numbers never enter the SQL text.
        val where = matchers.joinToString(" OR ") { Contact.ID_MATCHER + " = ?" }
        return readContacts(db(context).query(Contact.TABLE, null, where, matchers.toTypedArray(), null, null, null))
    }

    /** The stored contacts of the comma separated names. */
    fun getContactsByNames(context: Context, names: String?): List<Contact> {
        val list = names?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return emptyList()
        if (list.isEmpty()) return emptyList()
        // Names match exactly, including case, because SQLite compares text with = using binary
        // collation unless told otherwise.
        val where = list.joinToString(" OR ") { Contact.NAME + " = ?" }
        return readContacts(db(context).query(Contact.TABLE, null, where, list.toTypedArray(), null, null, null))
    }

    /** Marks the stored contacts whose numbers belong to these Mei users with the users' details. */
    fun updateContacts(context: Context, users: List<CUser>) {
        val db = db(context)
        db.beginTransaction()
        try {
            for (user in users) {
                // A user without a number cannot be matched to a contact and is skipped.
                val number = user.number ?: continue
                val values = ContentValues(5)
                values.put(Contact.MEI_USER_ID, user.userID.toLong())
                values.put(Contact.MEI_USER_STATUS, user.status)
                values.put(Contact.MEI_USER_LOGIN_STATUS, user.activeUser)
                values.put(Contact.MEI_USER_PUBLIC_KEY, user.publicKey ?: "")
                // updatedAt is written only when it parses as a whole number. Otherwise the stored
                // column keeps its old value.
                user.updatedAt?.toLongOrNull()?.let { values.put(Contact.MEI_USER_UPDATED_AT, it) }
                // This is an update, not an insert, so a user whose number has no stored contact
                // changes nothing.
                db.update(Contact.TABLE, values, Contact.ID_MATCHER + " = ?", arrayOf(SmsMmsUtils.createIdMatcher(number)))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads every row into a Contact and closes the cursor. A null cursor gives an empty list.
     */
    private fun readContacts(cursor: Cursor?): List<Contact> {
        val result = ArrayList<Contact>()
        cursor?.use {
            while (it.moveToNext()) result.add(Contact().apply { fillFromCursor(it) })
        }
        return result
    }

    /** The name the phone's contacts give the number, or null when it is nobody's. */
    fun isContact(number: String?, context: Context): String? {
        // Null or blank numbers skip the lookup entirely.
        if (number.isNullOrBlank()) return null
        return try {
            // The number is URL-encoded into the filter URI's path. PhoneLookup compares it as a
            // phone number against the phone's contacts rather than as exact text.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
                // Only the first match's display name is used.
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            // Any failure, such as a missing contacts permission, is logged and treated as "not a
            // contact".
            Log.w(TAG, "contact lookup failed", e)
            null
        }
    }

    // ---------------------------------------------------------------- conversations

    /** Stores the threads and their messages, as SmsMmsUtils read them from the phone. */
    fun insertConversations(conversations: List<Conversation>, context: Context, listeners: Collection<ProgressUpdateListener>?) {
        val db = db(context)
        conversations.forEachIndexed { index, conversation ->
            db.beginTransaction()
            try {
                // REPLACE lets a re-import overwrite the thread row with the same id.
                db.insertWithOnConflict(Conversation.TABLE, null, conversationValues(conversation), SQLiteDatabase.CONFLICT_REPLACE)
                for (message in SmsMmsUtils.queryConversationMessages(conversation.id, context)) {
                    // insert returns -1 instead of throwing when a row clashes, so a clashing
                    // message is skipped without aborting its thread.
                    db.insert(Message.TABLE, null, messageValues(message, conversation.id))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Each listener gets the share of threads done. For example, 2 of 4 threads reports
            // 50.
            listeners?.forEach { it.onProgressUpdate((index + 1) * 100 / conversations.size) }
        }
    }

    /**
     * The row with that id, or null when there is none; the cursor is closed by use.
     */
    fun getConversation(context: Context, conversationId: Long): Conversation? =
        db(context).query(Conversation.TABLE, null, Conversation.ID + " = ?", arrayOf(conversationId.toString()),
            null, null, null).use { c -> if (c.moveToFirst()) Conversation().apply { fillFromCursor(c) } else null }

    /** The conversations, pinned first, newest first. */
    fun getConversations(context: Context): List<Conversation> = queryConversations(context, false)

    /** The blocked conversations, pinned first, newest first. */
    fun getBlockedConversations(context: Context): List<Conversation> = queryConversations(context, true)

    private fun queryConversations(context: Context, blocked: Boolean): List<Conversation> {
        val failed = HashSet<Long>()
        // A distinct query first collects every conversation id that has a message of the error
        // type. This lets the list flag such threads without running one query per thread.
        db(context).query(true, Message.TABLE, arrayOf(Message.COLUMN_CONVERSATION_ID), Message.COLUMN_TYPE + " = ?",
            arrayOf(Message.TYPE_ERROR.toString()), null, null, null, null).use { c ->
            while (c.moveToNext()) failed.add(c.getLong(0))
        }
        // Blocked is stored as 1 or 0. Pinned threads come first, then the newest timestamp.
        return db(context).query(Conversation.TABLE, null, Conversation.BLOCKED + " = ?", arrayOf(if (blocked) "1" else "0"), null, null,
            Conversation.PINNED + " desc, " + Conversation.TIMESTAMP + " desc").use { c ->
            val list = ArrayList<Conversation>()
            // mHasError is set after fillFromCursor, so reading the row cannot overwrite it.
            while (c.moveToNext()) list.add(Conversation().apply { fillFromCursor(c); mHasError = id in failed })
            list
        }
    }

    /** The id of the thread with exactly these recipients, or null. */
    fun findConversationId(context: Context, phoneNumbers: String): Long? {
        // The matcher is built from the whole recipient string. A thread is found only when its
        // stored matcher is exactly equal.
        val matcher = SmsMmsUtils.createIdMatcher(phoneNumbers)
        return db(context).query(Conversation.TABLE, arrayOf(Conversation.ID), Conversation.ID_MATCHER + " = ?",
            arrayOf(matcher), null, null, null).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
    }

    fun updateConversation(context: Context, conversationId: Long, read: Boolean, timestamp: Long,
                           snippet: String?, snippetMime: String?, messageType: Int) {
        val values = ContentValues(5)
        values.put(Conversation.READ, read)
        values.put(Conversation.TIMESTAMP, timestamp)
        // Marking the thread read also clears its count; an unread update leaves the count for the
        // increment below.
        if (read) values.put(Conversation.UNREAD_COUNT, 0)
        // A media snippet shows as its type; a text one as the text.
        values.put(Conversation.SNIPPET, if (snippetMime == null || snippetMime == MimeType.TEXT_PLAIN) snippet else "")
        // The mime type is stored even when the snippet is blanked, so the list can still show a
        // media snippet by its type.
        values.put(Conversation.MIME_TYPE, snippetMime)
        // update returns the number of rows changed. With 0 there is no such conversation, and the
        // count is left alone.
        val updated = db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
        // Only a received message that leaves the thread unread adds to the count, so 2 becomes 3.
        // The increment runs in SQL on the stored value rather than on a value read earlier.
        if (updated > 0 && !read && messageType == Message.TYPE_RECEIVED) {
            db(context).execSQL("update ${Conversation.TABLE} set ${Conversation.UNREAD_COUNT} = ${Conversation.UNREAD_COUNT} + 1 where ${Conversation.ID} = ?",
                arrayOf<Any>(conversationId))
        }
    }

    fun updateConversationSettings(context: Context, conversation: Conversation) {
        // Writes only the settings the user chooses. Snippet, timestamp, read state, labels and
        // numbers keep their stored values.
        val values = ContentValues(12)
        values.put(Conversation.PINNED, conversation.pinned)
        values.put(Conversation.TITLE, conversation.title)
        values.put(Conversation.COLOR, conversation.color)
        values.put(Conversation.LED_COLOR, conversation.ledColor)
        values.put(Conversation.RINGTONE_URI, conversation.ringtoneUri)
        values.put(Conversation.IMAGE_URI, conversation.imageUri)
        // A missing SIM subscription id is stored as -1, the same as in conversationValues.
        values.put(Conversation.SIM_SUBSCRIPTION_ID, conversation.simSubscriptionId ?: -1)
        values.put(Conversation.BLOCKED, conversation.blocked)
        values.put(Conversation.MUTE, conversation.notificationsMute)
        values.put(Conversation.INCOGNITO, conversation.incognito)
        values.put(Conversation.ARCHIVED, conversation.archive)
        values.put(Conversation.BACKGROUND_IMAGE_URI, conversation.backgroundImageUri)
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversation.id.toString()))
    }

    fun updateConversationTitle(context: Context, conversationId: Long, title: String?) {
        val values = ContentValues(1)
        values.put(Conversation.TITLE, title)
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
    }

    /** labels: the comma separated label ids of the thread. */
    fun updateConversationLabels(context: Context, conversationId: Long, labels: String?) {
        val values = ContentValues(1)
        values.put(Conversation.LABELS, labels)
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
    }

    /** Takes a deleted label off every conversation. */
    fun updateAllConversationLabels(context: Context, labelId: Long) {
        val db = db(context)
        // Only conversations that have a labels value are read.
        db.query(Conversation.TABLE, arrayOf(Conversation.ID, Conversation.LABELS), Conversation.LABELS + " is not null",
            null, null, null, null).use { c ->
            while (c.moveToNext()) {
                // Labels are compared as trimmed strings, so "3, 12" contains "12" but not "1".
                val labels = c.getString(1).split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (labels.contains(labelId.toString())) {
                    // The remaining ids are joined without spaces. Removing the only label stores
                    // an empty string, not null.
                    updateConversationLabels(context, c.getLong(0), labels.filter { it != labelId.toString() }.joinToString(","))
                }
            }
        }
    }

    /**
     * Copies every thread's labels from the label store (the labels_to_threads table of
     * ContactsDatabase's CrushhApp.db) onto its conversation; a thread without labels gets none.
     */
    fun updateAllConversationsLabels(context: Context) {
        // Reads a separate database file in the app's database folder. When that file does not
        // exist, nothing changes.
        val labelDb = context.getDatabasePath("CrushhApp.db")
        if (!labelDb.exists()) return
        val labels = HashMap<Long, MutableList<Long>>()
        try {
            // The label store is opened read-only and closed by use before any conversation is
            // updated.
            SQLiteDatabase.openDatabase(labelDb.path, null, SQLiteDatabase.OPEN_READONLY).use { store ->
                store.rawQuery("SELECT thread_id, label_id FROM labels_to_threads ORDER BY rowid", null).use { c ->
                    while (c.moveToNext()) labels.getOrPut(c.getLong(0)) { ArrayList() }.add(c.getLong(1))
                }
            }
        } catch (e: Exception) {
            // When the store cannot be read, conversations keep their current labels instead of
            // being cleared.
            Log.w(TAG, "labels could not be read", e)
            return
        }
        db(context).query(Conversation.TABLE, arrayOf(Conversation.ID), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // distinct drops repeated pairs, so rows (5,2), (5,7), (5,2) store "2,7" on
                // conversation 5. A thread missing from the map gets null, which clears its
                // labels.
                updateConversationLabels(context, id, labels[id]?.distinct()?.joinToString(","))
            }
        }
    }

    @JvmOverloads
    fun readConversation(context: Context, conversationId: Long, updateMessages: Boolean = true) {
        val values = ContentValues(2)
        values.put(Conversation.READ, true)
        values.put(Conversation.UNREAD_COUNT, 0)
        // Clears both the flag and the unread count of the thread.
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
        if (updateMessages) {
            val m = ContentValues(2)
            m.put(Message.COLUMN_READ, true)
            m.put(Message.COLUMN_SEEN, true)
            // Only messages still unread are changed, and they become read and seen. Passing
            // updateMessages = false leaves them as they are.
            db(context).update(Message.TABLE, m, Message.COLUMN_CONVERSATION_ID + " = ? AND " + Message.COLUMN_READ + " = 0",
                arrayOf(conversationId.toString()))
        }
        // Runs after the app's own rows are updated, passing the same thread id to
        // SmsMmsUtils.markThreadRead.
        SmsMmsUtils.markThreadRead(context, conversationId)
    }

    fun unreadConversation(context: Context, conversationId: Long) {
        val values = ContentValues(1)
        values.put(Conversation.READ, false)
        // Sets only the flag; the unread count stays as stored.
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
    }

    fun blockConversation(context: Context, conversationId: Long) = setBlocked(context, conversationId, true)

    fun unblockConversation(context: Context, conversationId: Long) = setBlocked(context, conversationId, false)

    private fun setBlocked(context: Context, conversationId: Long, blocked: Boolean) {
        val values = ContentValues(1)
        // getConversations and getBlockedConversations filter on this column, so the thread moves
        // from one list to the other.
        values.put(Conversation.BLOCKED, blocked)
        db(context).update(Conversation.TABLE, values, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
    }

    // ---------------------------------------------------------------- messages

    /** Stores a message; returns its id. */
    @JvmOverloads
    fun insertMessage(context: Context, message: Message, conversationId: Long, returnMessageId: Boolean = false): Long {
        // insert returns -1 on failure. The message's id is set only on success, and the raw
        // result is returned either way.
        val id = db(context).insert(Message.TABLE, null, messageValues(message, conversationId))
        if (id != -1L) message.id = id
        return id
    }

    /** Stores a message and makes its conversation show it, creating the conversation if needed. */
    fun insertMessageUpdateOrCreateConvo(context: Context, message: Message, conversationId: Long, phoneNumbers: String?): Long {
        // The message is stored first under the given thread id, whether or not that conversation
        // exists yet.
        val id = insertMessage(context, message, conversationId)
        if (getConversation(context, conversationId) == null) {
            // A new conversation takes its title from the recipients split on ", ". Its snippet,
            // mime type, time and read state come from this message.
            val conversation = Conversation(
                id = conversationId,
                title = phoneNumbers?.let { SmsMmsUtils.titleOf(it.split(", "), context) },
                phoneNumbers = phoneNumbers ?: "",
                idMatcher = SmsMmsUtils.createIdMatcher(phoneNumbers ?: ""),
                timestamp = message.timestamp,
                snippet = message.data,
                mimeType = message.mimeType,
                read = message.read
            )
            db(context).insertWithOnConflict(Conversation.TABLE, null, conversationValues(conversation), SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            // An existing conversation takes this message as its snippet and time. Its unread
            // count rises only for an unread received message.
            updateConversation(context, conversationId, message.read, message.timestamp, message.data, message.mimeType, message.type)
        }
        return id
    }

    fun getMessage(context: Context, messageId: Long): Message? =
        db(context).query(Message.TABLE, null, Message.COLUMN_ID + " = ?", arrayOf(messageId.toString()),
            null, null, null).use { c -> if (c.moveToFirst()) Message().apply { fillFromCursor(c) } else null }

    /** The app's copy of a phone message [item] of thread [threadId]: the one of that thread and time. */
    fun getMessage(context: Context, item: com.zenrilor.messaging.ui.messagelist.MessageItem, threadId: Long): Message? =
        db(context).query(Message.TABLE, null, Message.COLUMN_CONVERSATION_ID + " = ? AND " + Message.COLUMN_TIMESTAMP + " = ?",
            arrayOf(threadId.toString(), item.mDate.toString()), null, null, null)
            .use { c -> if (c.moveToFirst()) Message().apply { fillFromCursor(c) } else null }

    /** The newest messages of a conversation, newest first. */
    fun getMessages(context: Context, conversationId: Long, limit: Int): List<Message> =
        queryMessages(context, Message.COLUMN_CONVERSATION_ID + " = ?", arrayOf(conversationId.toString()),
            Message.COLUMN_TIMESTAMP + " desc", limit)

    /** The newest messages of a conversation, in time order. */
    fun getMessageListWithLimit(context: Context, conversationId: Long, limit: Int): List<Message> =
        getMessages(context, conversationId, limit).reversed()

    /**
     * getMessages sorts newest first, so a limit of 1 gives the newest message, or null for an
     * empty thread.
     */
    fun getLatestMessage(context: Context, conversationId: Long): Message? =
        getMessages(context, conversationId, 1).firstOrNull()

    /** The newest text message of any conversation. */
    fun getLatestTextMessage(context: Context): Message? =
        queryMessages(context, Message.COLUMN_MIME_TYPE + " = ?", arrayOf(MimeType.TEXT_PLAIN),
            Message.COLUMN_TIMESTAMP + " desc", 1).firstOrNull()

    /**
     * The newest messages of all conversations. A limit of 0 or less returns every message.
     */
    fun getNumberOfMessages(context: Context, limit: Int): List<Message> =
        queryMessages(context, null, null, Message.COLUMN_TIMESTAMP + " desc", limit)

    /**
     * Only rows whose transport column is "mms", newest first.
     */
    fun getNumberOfMMSMessages(context: Context, limit: Int): List<Message> =
        queryMessages(context, Message.COLUMN_MESSAGE_TYPE + " = ?", arrayOf("mms"), Message.COLUMN_TIMESTAMP + " desc", limit)

    /**
     * Messages still going out, text or image, oldest first, with no limit.
     */
    fun getSendingMessagesForConversation(context: Context, conversationId: Long): List<Message> =
        queryMessages(context, Message.COLUMN_CONVERSATION_ID + " = ? AND (" + Message.COLUMN_TYPE + " = ? OR " +
            Message.COLUMN_TYPE + " = ?)", arrayOf(conversationId.toString(), Message.TYPE_SENDING.toString(),
            Message.TYPE_IMAGE_SENDING.toString()), Message.COLUMN_TIMESTAMP + " asc", -1)

    /**
     * True when the conversation has at least one message whose type is among the listed codes.
     * The limit of 1 stops at the first hit.
     */
    fun hasOutgoingMessage(context: Context, conversationId: Long): Boolean =
        queryMessages(context, Message.COLUMN_CONVERSATION_ID + " = ? AND " + Message.COLUMN_TYPE + " IN (1,2,3,4,7,8)",
            arrayOf(conversationId.toString()), null, 1).isNotEmpty()

    /** The pictures and videos of a conversation, newest first. */
    fun getMediaMessages(context: Context, conversationId: Long): List<Message> =
        queryMessages(context, Message.COLUMN_CONVERSATION_ID + " = ? AND (" + Message.COLUMN_MIME_TYPE + " LIKE 'image/%' OR " +
            Message.COLUMN_MIME_TYPE + " LIKE 'video/%')", arrayOf(conversationId.toString()), Message.COLUMN_TIMESTAMP + " desc", -1)

    /** The pictures and videos of all conversations, newest first. */
    fun getAllMediaMessagesList(context: Context, limit: Int): List<Message> =
        queryMessages(context, "(" + Message.COLUMN_MIME_TYPE + " LIKE 'image/%' OR " + Message.COLUMN_MIME_TYPE + " LIKE 'video/%')",
            null, Message.COLUMN_TIMESTAMP + " desc", limit)

    /** Text messages whose stream cards were not worked out yet (of one conversation, or of all when -1). */
    fun getAllNonProcessedMessages(context: Context, conversationId: Long, limit: Int): Cursor {
        // The where clause and its argument list grow together, so the placeholders and values
        // stay in the same order.
        val where = StringBuilder(Message.COLUMN_STREAM_CARDS_PROCESSED + " = 0 AND " + Message.COLUMN_MIME_TYPE + " = ?")
        val args = arrayListOf(MimeType.TEXT_PLAIN)
        if (conversationId != -1L) {
            where.append(" AND " + Message.COLUMN_CONVERSATION_ID + " = ?")
            args.add(conversationId.toString())
        }
        // Returns an open cursor that the caller must close; a limit of 0 or less means no limit.
        return messagesCursor(context, where.toString(), args.toTypedArray(), Message.COLUMN_TIMESTAMP + " desc", limit)
    }

    /** Messages that carry stream cards (of one conversation, or of all when -1). */
    fun getAllStreamCardsMessages(context: Context, conversationId: Long, limit: Int): Cursor {
        // Both NULL and empty-string columns count as carrying no cards.
        val where = StringBuilder(Message.COLUMN_STREAM_CARDS + " IS NOT NULL AND " + Message.COLUMN_STREAM_CARDS + " != ''")
        val args = ArrayList<String>()
        if (conversationId != -1L) {
            where.append(" AND " + Message.COLUMN_CONVERSATION_ID + " = ?")
            args.add(conversationId.toString())
        }
        // With conversationId -1 the argument array is empty, matching a where clause that has no
        // placeholders.
        return messagesCursor(context, where.toString(), args.toTypedArray(), Message.COLUMN_TIMESTAMP + " desc", limit)
    }

    /**
     * Null when the message does not exist or has no cards.
     */
    fun getStreamCards(context: Context, messageId: Long): String? = getMessage(context, messageId)?.streamCards

    /** The text messages that contain the query, newest first, as rows of the message table (the caller closes it). */
    fun searchMessages(context: Context, query: String?): Cursor? {
        // A null or empty query returns null rather than a cursor over every message.
        if (query.isNullOrEmpty()) return null
        // The query is bound inside a LIKE pattern, so % and _ in it act as wildcards. SQLite's
        // LIKE ignores case for ASCII letters.
        return messagesCursor(context, Message.COLUMN_DATA + " LIKE ? AND " + Message.COLUMN_MIME_TYPE + " = ?",
            arrayOf("%$query%", MimeType.TEXT_PLAIN), Message.COLUMN_TIMESTAMP + " desc", -1)
    }

    /** The message rows themselves, for the stream's cursor-backed list; the caller closes it. */
    private fun messagesCursor(context: Context, where: String?, args: Array<String>?, order: String?, limit: Int): Cursor =
        db(context).query(Message.TABLE, null, where, args, null, null, order, if (limit > 0) limit.toString() else null)

    /**
     * A limit of 0 or less passes null, which adds no LIMIT clause. The cursor is read into a list
     * and closed before returning.
     */
    private fun queryMessages(context: Context, where: String?, args: Array<String>?, order: String?, limit: Int): List<Message> =
        db(context).query(Message.TABLE, null, where, args, null, null, order, if (limit > 0) limit.toString() else null).use { c ->
            val list = ArrayList<Message>()
            while (c.moveToNext()) list.add(Message().apply { fillFromCursor(c) })
            list
        }

    @JvmOverloads
    fun updateMessageType(context: Context, messageId: Long, type: Int, errorCode: Int? = null) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_TYPE, type)
        // The error code is written only when given; otherwise the stored code stays.
        if (errorCode != null) values.put(Message.COLUMN_ERROR_CODE, errorCode)
        updateMessage(context, messageId, values)
    }

    /** A message's type and the way it went out ("sms" or "mms"). */
    @JvmName("updateMessageTypeAndTransport")
    fun updateMessageType(context: Context, messageId: Long, type: Int, messageType: String) {
        // Java callers see this overload as updateMessageTypeAndTransport.
        val values = ContentValues(2)
        values.put(Message.COLUMN_TYPE, type)
        values.put(Message.COLUMN_MESSAGE_TYPE, messageType)
        updateMessage(context, messageId, values)
    }

    /** Marks a message read and seen. */
    fun updateMessageTypeRead(context: Context, messageId: Long) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_READ, true)
        values.put(Message.COLUMN_SEEN, true)
        updateMessage(context, messageId, values)
    }

    fun updateMessageData(context: Context, messageId: Long, data: String?) {
        val values = ContentValues(1)
        values.put(Message.COLUMN_DATA, data)
        updateMessage(context, messageId, values)
    }

    /** A scheduled message that went out: its text as sent, now a sent message. */
    fun updateScheduledMessage(context: Context, messageId: Long, data: String?) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_DATA, data)
        // The text and the sent type change in one update, so the message never shows as sent with
        // its old text.
        values.put(Message.COLUMN_TYPE, Message.TYPE_SENT)
        updateMessage(context, messageId, values)
    }

    /** A reaction on a message: its flag type (0: none) and text. */
    fun updateMessageFlag(context: Context, messageId: Long, flagType: Int, flagText: String?) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_MESSAGE_FLAG_TYPE, flagType)
        // Passing flag type 0 with null text clears the reaction.
        values.put(Message.COLUMN_MESSAGE_FLAG, flagText)
        updateMessage(context, messageId, values)
    }

    fun updateMessageMediaDimensions(context: Context, messageId: Long, width: Int, height: Int) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_MEDIA_WIDTH, width)
        values.put(Message.COLUMN_MEDIA_HEIGHT, height)
        updateMessage(context, messageId, values)
    }

    fun updateMessageStreamCardsData(context: Context, messageId: Long, cards: String?) {
        val values = ContentValues(2)
        values.put(Message.COLUMN_STREAM_CARDS, cards)
        // Storing cards also marks the message processed, so getAllNonProcessedMessages stops
        // returning it.
        values.put(Message.COLUMN_STREAM_CARDS_PROCESSED, true)
        updateMessage(context, messageId, values)
    }

    fun markMessageAsStreamCardProcessed(context: Context, messageId: Long) {
        val values = ContentValues(1)
        // Marks a message as done without touching its cards column, for example when no cards
        // were found.
        values.put(Message.COLUMN_STREAM_CARDS_PROCESSED, true)
        updateMessage(context, messageId, values)
    }

    private fun updateMessage(context: Context, messageId: Long, values: ContentValues) {
        // Every single-message edit goes through here. An unknown id changes nothing.
        db(context).update(Message.TABLE, values, Message.COLUMN_ID + " = ?", arrayOf(messageId.toString()))
    }

    fun deleteMessage(context: Context, messageId: Long) {
        // Removes only the message row; the conversation's snippet, time and count are not
        // recalculated.
        db(context).delete(Message.TABLE, Message.COLUMN_ID + " = ?", arrayOf(messageId.toString()))
    }

    /** Deletes a conversation with its messages. */
    fun deleteConversation(context: Context, conversationId: Long) {
        val db = db(context)
        // Messages and the thread are deleted in one transaction, so a failure leaves neither
        // removed.
        db.beginTransaction()
        try {
            db.delete(Message.TABLE, Message.COLUMN_CONVERSATION_ID + " = ?", arrayOf(conversationId.toString()))
            db.delete(Conversation.TABLE, Conversation.ID + " = ?", arrayOf(conversationId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Deletes the failed messages of a conversation. */
    fun deleteFailedMessage(context: Context, conversationId: Long) {
        // Only messages of the error type go; sent and received messages of the thread remain.
        db(context).delete(Message.TABLE, Message.COLUMN_CONVERSATION_ID + " = ? AND " + Message.COLUMN_TYPE + " = ?",
            arrayOf(conversationId.toString(), Message.TYPE_ERROR.toString()))
    }

    // ---------------------------------------------------------------- rows

    private fun conversationValues(c: Conversation): ContentValues {
        // The full row for insert-or-replace. With CONFLICT_REPLACE the old row is deleted first,
        // so any column not written here (archive, incognito, background image) takes its column
        // default.
        val values = ContentValues(16)
        values.put(Conversation.ID, c.id)
        values.put(Conversation.TITLE, c.title)
        values.put(Conversation.PHONE_NUMBERS, c.phoneNumbers ?: "")
        values.put(Conversation.SNIPPET, c.snippet)
        values.put(Conversation.MIME_TYPE, c.mimeType)
        values.put(Conversation.TIMESTAMP, c.timestamp)
        values.put(Conversation.READ, c.read)
        values.put(Conversation.UNREAD_COUNT, c.unreadMessageCount)
        values.put(Conversation.PINNED, c.pinned)
        values.put(Conversation.COLOR, c.color)
        values.put(Conversation.LED_COLOR, c.ledColor)
        // The matcher is derived from the numbers when the object has none, which keeps the row
        // findable by findConversationId.
        values.put(Conversation.ID_MATCHER, c.idMatcher ?: SmsMmsUtils.createIdMatcher(c.phoneNumbers ?: ""))
        values.put(Conversation.IMAGE_URI, c.imageUri)
        values.put(Conversation.LABELS, c.labels)
        values.put(Conversation.SIM_SUBSCRIPTION_ID, c.simSubscriptionId ?: -1)
        values.put(Conversation.BLOCKED, c.blocked)
        values.put(Conversation.MUTE, c.notificationsMute)
        values.put(Conversation.MEI_MESSAGES_READ, c.meiMessagesRead)
        return values
    }

    private fun messageValues(m: Message, conversationId: Long): ContentValues {
        val values = ContentValues(24)
        // Only positive ids are written; otherwise the table assigns the id.
        if (m.id > 0) values.put(Message.COLUMN_ID, m.id)
        values.put(Message.COLUMN_CONVERSATION_ID, conversationId)
        values.put(Message.COLUMN_TYPE, m.type)
        // Null text is stored as empty and a missing mime type as plain text. This lets
        // searchMessages and the text-message queries match the row.
        values.put(Message.COLUMN_DATA, m.data ?: "")
        values.put(Message.COLUMN_TIMESTAMP, m.timestamp)
        values.put(Message.COLUMN_MIME_TYPE, m.mimeType ?: MimeType.TEXT_PLAIN)
        values.put(Message.COLUMN_READ, m.read)
        values.put(Message.COLUMN_SEEN, m.seen)
        values.put(Message.COLUMN_FROM, m.from)
        values.put(Message.COLUMN_COLOR, m.color)
        values.put(Message.COLUMN_SIM_NUMBER, m.simPhoneNumber)
        values.put(Message.COLUMN_SENT_DEVICE, m.sentDeviceId)
        values.put(Message.COLUMN_MESSAGE_TYPE, m.messageType)
        values.put(Message.COLUMN_STREAM_CARDS, m.streamCards)
        values.put(Message.COLUMN_STREAM_CARDS_PROCESSED, m.streamCardsProcessed)
        values.put(Message.COLUMN_STREAM_CARDS_DISPLAYED_COUNTER, m.streamCardsDisplayedCounter)
        values.put(Message.COLUMN_FROM_NUMBER, m.fromNumber)
        // -1 stands for a missing SIM subscription id or slot.
        values.put(Message.COLUMN_SIM_SUBSCRIPTION_ID, m.simSubscriptionId ?: -1)
        values.put(Message.COLUMN_SIM_SUBSCRIPTION_SLOT, m.simSubscriptionSlot ?: -1)
        values.put(Message.COLUMN_MESSAGE_FLAG, m.messageFlag)
        values.put(Message.COLUMN_ERROR_CODE, m.errorCode)
        values.put(Message.COLUMN_DELAY_ADVANCED, m.delayAdvanced)
        values.put(Message.COLUMN_MESSAGE_FLAG_TYPE, m.flagType)
        values.put(Message.COLUMN_MEDIA_WIDTH, m.mediaWidth)
        values.put(Message.COLUMN_MEDIA_HEIGHT, m.mediaHeight)
        return values
    }
}
