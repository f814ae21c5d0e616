/*
 * Stores the app's local data in one SQLite database file: users, contacts, messages with their
 * scheduled, exploding, disappearing and confirmed variants, channels, images, files,
 * notifications, and the thread, box, label and tag tables used to sort conversations. Apart from
 * a few calls that use the helper's own getWritableDatabase or getReadableDatabase, data methods
 * get their connection through database(), which keeps one static helper and connection for the
 * whole process, so any instance works on that shared state. ensureActionable tears the shared
 * state down so the next database() call rebuilds it, and several methods retry once after calling
 * it. onCreate and onUpgrade build and migrate the schema, and both end by seeding the default
 * boxes and tags through insertBoxes. Conversation classification reads the platform's SMS/MMS
 * conversation provider into user_threads, labels and tags are linked to threads through
 * labels_to_threads, and thread id -10 stands for the user's own number.
 */
package com.zenrilor.messaging.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CConfirmedMessage;
import com.zenrilor.messaging.model.CContact;
import com.zenrilor.messaging.model.CDrunkMessage;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CFile;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.utils.Utils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsDatabase extends SQLiteOpenHelper {
    private final String TAG = getClass().getSimpleName();
    /**
     * The process-wide helper whose connection database() hands out. database() replaces it when
     * it or its connection is null, the constructor may claim it, and ensureActionable and
     * closeDatabase set it back to null. Every instance method reads it, so all objects of this
     * class share one connection.
     */
    public static ContactsDatabase instance;
    /**
     * Column order id, name, position, visible, box, tag_key matches the positional reads 0 to 5
     * that every label query below uses to build a Label.
     */
    final String LABEL_PROJECTION = " id, name, position, visible, box, tag_key ";
    /**
     * Always an application context, because safeContext(...).getApplicationContext() is what gets
     * stored; insertBoxes and updateBoxes read the box names from it, and establishThreads queries
     * the conversation provider through it.
     */
    public Context context;
    /**
     * Only the helper that claims the static slot opens a connection here; other instances keep
     * null. database() returns the slot's connection, so data methods never read this field on
     * their own object.
     */
    public SQLiteDatabase db;
    /**
     * Chooses which form of user_threads write establishThreads uses: while true, existing thread
     * names and pictures are carried over. onUpgrade from version 52 sets it, both
     * establishThreads entry points set it before writing, and the preserving branch clears it at
     * the end. It is static and unsynchronized, so all instances see the same value.
     */
    public static boolean updatingExistingThreads = false;

    /**
     * Falls back to the application object when no context is passed, so neither the constructor
     * nor database() dereferences a null context.
     */
    private static Context safeContext(Context context) {
        return context != null ? context : MessagingApp.application;
    }

    /**
     * Returns the shared connection and builds a helper first if the slot or its connection is
     * empty. The constructor call re-enters the same class lock, which Java allows because
     * monitors are reentrant. The assignment after it puts the new object into the slot even if
     * the constructor declined to claim it, and getWritableDatabase is then called on that object,
     * so on return the slot holds that helper's connection. The context argument is only used when
     * a helper has to be built; the object this is called on plays no part.
     */
    private SQLiteDatabase database(Context context) {
        // one shared connection for all threads: made under the class lock, so none sees it half made
        synchronized (ContactsDatabase.class) {
            if (instance == null || instance.db == null) {
                instance = new ContactsDatabase(context);

                // A connection that exists but reports itself closed is reopened by name through
                // open() before getWritableDatabase runs.
                if (instance.db != null && !instance.db.isOpen()) {
                    open();
                }

                // SQLiteOpenHelper returns its cached connection when it is still open, so calling
                // this after the constructor already opened one does not open a second.
                instance.db = instance.getWritableDatabase();
            }

            return instance.db;
        }
    }

    /**
     * Registers the database name and schema version 67; on the first getWritableDatabase call the
     * framework compares that version with the one stored in the file and runs onCreate or
     * onUpgrade as needed.
     */
    public ContactsDatabase(Context context) {
        super(safeContext(context), "CrushhApp.db", null, 67);

        // Keeping only the application context means a helper held in the static slot does not
        // keep an activity alive.
        this.context = safeContext(context).getApplicationContext();

        // Only the first helper built for the running application claims the static slot and opens
        // a connection (one left from another application object holds a stale file, and a helper
        // made for an older one does not take it back). Later instances leave db null and depend
        // on the shared instance through database().
        synchronized (ContactsDatabase.class) {
            // Contexts are compared by reference, so two helpers built from the same application
            // object never displace each other; the later one simply leaves db null.
            if (instance == null || (instance.context != this.context && this.context == MessagingApp.application)) {
                instance = this;
                // This getWritableDatabase call is what triggers onCreate or onUpgrade, so for the
                // first helper any schema work runs here, while the class lock is held.
                this.db = this.getWritableDatabase();
            }
        }
    }

    /**
     * Replaces the connection in the static slot, not this object's, with one opened read-write by
     * the database name. database() reaches it only for a connection that exists but is closed.
     */
    public void open() throws SQLException {
        instance.db = SQLiteDatabase.openDatabase("CrushhApp.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Discards the shared state so that the next database() call starts from a new helper and
     * connection; the retry paths in this class call it after a failed query and then repeat the
     * query once. Each teardown step has its own empty catch, so a step that throws, for example
     * when the slot is already null, does not stop the steps after it.
     */
    void ensureActionable(Context context) {
        Log.v(TAG, "ensuring database actionable");

        // Runs under the same class lock as database(), so no other thread can build or read the
        // slot while it is being torn down.
        synchronized (ContactsDatabase.class) {
            try {
                instance.db.close();
            } catch (Exception e) {
            }

            try {
                instance.close();
            } catch (Exception e) {
            }

            try {
                instance.db = null;
                instance = null;
            } catch (Exception e) {
            }
        }

        // The one-second pause comes after the lock is released, so other threads are not blocked
        // while the calling thread waits before its retry.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the shared connection and empties the slot. When the slot is already null the first
     * line throws, and the exception is printed and ignored, so a second call has no further
     * effect.
     */
    public static void closeDatabase() {
        try {
            SQLiteDatabase db = instance.db;

            if (db != null)
                db.close();

            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the file is removed through the context; the static slot and its connection are not
     * touched here, and closeDatabase is the call that clears them.
     */
    public static void deleteDatabase(Context mContext) {
        mContext.deleteDatabase("CrushhApp.db");
    }

    /**
     * Every table uses IF NOT EXISTS, which lets onUpgrade call this after dropping some tables:
     * dropped ones come back empty and surviving ones are left alone. Several readers below fetch
     * columns by position (users up to index 28, messages up to 23, disappearing_messages up to
     * 12, confirm_messages up to 11), so the column order here and the order of the upgrade ALTERs
     * must stay aligned.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Contacts_Table(Contact_Number VARCHAR,Contact_Picture VARCHAR,Contact_Name VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Phone_Table(Contact_Number VARCHAR,Number_Type VARCHAR,Number_Label VARCHAR)");
        // Three uniqueness rules apply: a row with an already stored number or name silently
        // replaces the older row, while a repeated userID makes an insert fail. The name column is
        // what the user lookups below compare with phone numbers; getMyActiveUserID, for example,
        // matches it against the own number saved in preferences.
        db.execSQL("CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)");
        // cID is the local key. addContact matches rows by contactID and addRawContact by numbers,
        // and neither column is unique, so those lookups are what keep one row per contact.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts ( cID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, recipientID INTEGER DEFAULT -1, contactID INTEGER, userID INTEGER DEFAULT -1, numbers TEXT DEFAULT '', rawNumber TEXT DEFAULT '', numbersCode TEXT, numbersCountry TEXT, contactType INTEGER DEFAULT 0, name TEXT, userImage TEXT, label TEXT, description TEXT, isSync INTEGER DEFAULT 0, isMember INTEGER DEFAULT 0, createdAt DATETIME, updatedAt DATETIME, isUploaded INTEGER DEFAULT 0, hashedNumber TEXT DEFAULT '')");
        // A message row is found by the server messageID or, while that is -1, by localMessageId
        // (see addMessage); messageParts holds the Gson JSON of the parts list as bytes and may be
        // NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages ( mID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, messageID INTEGER DEFAULT -1, userID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, topicID TEXT DEFAULT '', channelID INTEGER DEFAULT -1, content TEXT, isRead TEXT DEFAULT 0, isError INTEGER DEFAULT 0, hasSelected INTEGER DEFAULT 0, hasAttachment INTEGER DEFAULT 0, messageFrom INTEGER DEFAULT 0, messageType INTEGER DEFAULT 0, isSync INTEGER DEFAULT 0, createdAt DATETIME, updatedAt DATETIME, fileId INTEGER DEFAULT -1, isImage INTEGER DEFAULT 0, filePath TEXT DEFAULT '', localMessageId INTEGER DEFAULT -1, flag INTEGER DEFAULT 0, flagText TEXT DEFAULT '', isIncognito INTEGER DEFAULT 0, messageParts BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS relations ( topicID TEXT PRIMARY KEY, rType TEXT DEFAULT 'NN', mediumTypeINTEGER DEFAULT 0, createdAt DATETIME, updatedAt DATETIME)");
        // channelID is the primary key, so addChannel's lookup and insert work on exactly one row
        // per channel.
        db.execSQL("CREATE TABLE IF NOT EXISTS channels ( channelID INTEGER PRIMARY KEY, name TEXT DEFAULT '', topicID TEXT DEFAULT '', userIDs TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, groupProfileImageID INTEGER DEFAULT -1, groupProfileImagePath TEXT DEFAULT '')");
        // Maps each platform thread id to a channel id; with threadID as primary key a thread has
        // at most one channel, while one channel may appear under several threads.
        db.execSQL("CREATE TABLE IF NOT EXISTS message_conversion ( threadID INTEGER PRIMARY KEY, channelID INTEGER DEFAULT -1, createdAt DATETIME)");
        // delay holds the send time that getDrunkMessages and removeSentDrunkMessages compare
        // against; localMessageId is the last column, the same place the version 65 upgrade
        // appends it, so its index is 10 either way.
        db.execSQL("CREATE TABLE IF NOT EXISTS drunk_messages ( dmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT DEFAULT '', delay DATETIME, type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, localMessageId INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS explode_messages ( emID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT DEFAULT '', delay DATETIME, delayMillis INTEGER DEFAULT 5000, isDataMessage INTEGER DEFAULT 1, type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME)");
        db.execSQL("CREATE TABLE IF NOT EXISTS disappearing_messages ( dmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT DEFAULT '', delay DATETIME, delayMillis INTEGER DEFAULT 5000, isDataMessage INTEGER DEFAULT 1, type INTEGER DEFAULT 2, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, mUri TEXT DEFAULT '')");
        // imageID is an INTEGER PRIMARY KEY and therefore the rowid itself, so insertOrThrow in
        // addImage returns the id that was supplied.
        db.execSQL("CREATE TABLE IF NOT EXISTS images ( imageID INTEGER PRIMARY KEY, name TEXT DEFAULT '', pathSmall TEXT DEFAULT '', pathLarge TEXT DEFAULT '', pathLocal TEXT DEFAULT '', userID INTEGER DEFAULT -1, channelID INTEGER, createdAt DATETIME, updatedAt DATETIME)");
        db.execSQL("CREATE TABLE IF NOT EXISTS files ( fileID INTEGER PRIMARY KEY, name TEXT DEFAULT '', path TEXT DEFAULT '', pathLocal TEXT DEFAULT '', userID INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME)");
        // mID refers to a messages row; getConfirmedMessageWithMID and
        // removeConfirmedMessageWithMID select by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS confirm_messages ( cmID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mID INTEGER, content TEXT DEFAULT '', delay DATETIME, recipientNumber TEXT DEFAULT '', createdBy INTEGER DEFAULT -1, channelID INTEGER DEFAULT -1, threadID INTEGER DEFAULT -1, createdAt DATETIME, updatedAt DATETIME, localMessageId INTEGER DEFAULT -1, messageParts BLOB)");
        // Booleans written through ContentValues are stored as 1 or 0, which is what the read = 0
        // filter in getUnreadNotifications compares against.
        db.execSQL("CREATE TABLE IF NOT EXISTS mei_notifications ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT DEFAULT '', body TEXT DEFAULT '', data TEXT DEFAULT '', type INTEGER DEFAULT -1, read BIT DEFAULT 0, timestamp DATETIME, specific_user BIT DEFAULT 0, expiry DATETIME DEFAULT 0, user_response TEXT DEFAULT '', priority_level INTEGER DEFAULT -1, contact TEXT DEFAULT '')");
        // One row per platform conversation id. box holds the classification written by
        // establishThreads (0 single, 1 group, 2 unknown sender) or by setThreadBox; name and
        // pic_uri hold the title and picture set for the thread.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_threads ( id INTEGER PRIMARY KEY NOT NULL, name TEXT DEFAULT '', pinned INTEGER DEFAULT 0, box INTEGER DEFAULT 0, pic_uri TEXT DEFAULT NULL)");
        // Boxes, custom labels and key/value tags share this table: rows with box set are boxes,
        // rows with tag_key and tag_val set are tags, and rows with neither are custom labels.
        // notifications_enabled and noti_rule_changed hold the notification rule read by
        // getNotificationStatus.
        db.execSQL("CREATE TABLE IF NOT EXISTS thread_labels ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, visible BIT DEFAULT 1, position INTEGER DEFAULT -1, box INTEGER DEFAULT NULL, notifications_enabled INTEGER DEFAULT 1, noti_rule_changed DATETIME, tag_key TEXT DEFAULT NULL, tag_val TEXT DEFAULT NULL, label_last_time_shown DATETIME)");
        // Link table between labels and threads with no key of its own; labelThread looks for an
        // existing pair before inserting, which keeps each pair single. date_event, date_created
        // and date_edited are written as yyyy-MM-dd HH:mm:ss text.
        db.execSQL("CREATE TABLE IF NOT EXISTS labels_to_threads ( label_id INTEGER REFERENCES thread_labels(id) NOT NULL, thread_id INTEGER REFERENCES user_threads(id) NOT NULL, date_created DATETIME, date_event DATETIME, date_edited DATETIME)");
        // Ages keyed by formatted number, with the user's own entry under the text -10; the column
        // is not unique, so setAge looks the number up before choosing update or insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS contact_age ( contact_number TEXT NOT NULL, age INTEGER DEFAULT -1)");

        // The default boxes and tags are seeded into thread_labels each time this runs, including
        // after every upgrade; those already there are only renamed.
        insertBoxes(db);
    }


    /**
     * Runs once when the file's stored version is below 67, inside the transaction
     * SQLiteOpenHelper opens for upgrades. Some tables are dropped and rebuilt empty by the
     * onCreate call at the end; the others are altered in place by version-gated steps, and a
     * table that has no step here is created by that same call if it does not exist.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These eight drops run on every upgrade regardless of oldVersion, so Contacts_Table,
        // Phone_Table, relations, channels, images, files, confirm_messages and mei_notifications
        // lose all rows and are recreated empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS Contacts_Table");
        db.execSQL("DROP TABLE IF EXISTS Phone_Table");
        db.execSQL("DROP TABLE IF EXISTS relations");
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS confirm_messages");
        db.execSQL("DROP TABLE IF EXISTS mei_notifications");

        // The gates are cumulative: a file at version 50 passes the tests for 50 or lower, 59, 61,
        // 62, 63 and 65 alike and runs all of those steps in the order written.
        if (oldVersion <= 50) {
            db.execSQL("ALTER TABLE users ADD isDMEnabled INTEGER DEFAULT 0");
        }

        if (oldVersion <= 61) {
            db.execSQL("ALTER TABLE users ADD appPlatform TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD appVersion TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE users ADD hashedUserId TEXT DEFAULT ''");
        }

        // This branch comes after the one for version 61 or lower, so on old installs the number
        // column is added last, in the same order as onCreate.
        if (oldVersion <= 62) {
            // The unique index named number gives upgraded users tables the same uniqueness on
            // number that onCreate declares inline.
            db.execSQL("ALTER TABLE users ADD number TEXT");
            db.execSQL("CREATE UNIQUE INDEX number ON users(number)");
        }

        if (oldVersion <= 59) {
            db.execSQL("ALTER TABLE contacts ADD isUploaded INTEGER DEFAULT 0");
        }

        // The thread_labels and user_threads steps run only for files at version 52 or later; an
        // older file goes straight to the onCreate call, where these tables are created with all
        // columns if absent.
        if (oldVersion >= 52) {
            try {
                if (oldVersion == 52) {
                    // threads are re-established with their images on the next classification
                    updatingExistingThreads = true;
                    // Adds the picture column so that the preserving write in establishThreads has
                    // a pic_uri to carry over.
                    db.execSQL("ALTER TABLE user_threads ADD pic_uri  TEXT DEFAULT NULL");
                }

                if (oldVersion <= 53) {
                    // Boxes are kept in thread_labels under the box column added next, so the
                    // separate table is removed.
                    db.execSQL("DROP TABLE IF EXISTS thread_boxes");
                    db.execSQL("ALTER TABLE thread_labels ADD box INTEGER DEFAULT NULL");
                }

                if (oldVersion <= 55) {
                    db.execSQL("ALTER TABLE thread_labels ADD notifications_enabled INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE thread_labels ADD noti_rule_changed DATETIME");

                    // add a default position
                    try {
                        // getLabelIDs reads through database() rather than the upgrade connection
                        // passed in; if it throws, the catch below only prints and the remaining
                        // steps still run.
                        Label[] existingLbls = getLabelIDs(false);
                        List<Pair<Long, Boolean>> labelsToHide = new ArrayList<>();
                        // Non-box labels get positions counting up from 4 in the order getLabelIDs
                        // returns them: three such labels receive 4, 5 and 6, while boxes keep
                        // their positions.
                        int tempPos = 3;

                        for (Label l : existingLbls) {
                            if (!l.isBox()) {
                                tempPos++;
                                db.execSQL("UPDATE thread_labels SET position = " + tempPos + " WHERE id = " + l.getLabelId());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (oldVersion <= 57) {
                    db.execSQL("ALTER TABLE thread_labels ADD tag_key TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE thread_labels ADD tag_val TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_created DATETIME");
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_edited DATETIME");
                }

                if (oldVersion <= 60) {
                    db.execSQL("ALTER TABLE labels_to_threads ADD date_event DATETIME");
                }

                // The boxes are refreshed through the upgrade connection.
                if (oldVersion <= 66) {
                    insertBoxes(db);
                }
            } catch (Exception e) {
                // Any failure in the steps of this block drops thread_labels, so the onCreate call
                // at the end rebuilds it with every column and the default boxes; custom labels
                // and their positions are lost in that case, while labels_to_threads keeps its
                // rows.
                db.execSQL("DROP TABLE IF EXISTS thread_labels");

                e.printStackTrace();
            }
        }

        if (oldVersion <= 63) {
            try {
                // A failure here also drops thread_labels, leaving onCreate to rebuild it with
                // label_last_time_shown already present.
                db.execSQL("ALTER TABLE thread_labels ADD label_last_time_shown DATETIME");
            } catch (Exception e) {
                db.execSQL("DROP TABLE IF EXISTS thread_labels");

                e.printStackTrace();
            }
        }

        if (oldVersion <= 65) {
            // Appended last, which puts localMessageId at the same index as in a freshly created
            // drunk_messages table.
            db.execSQL("ALTER TABLE drunk_messages ADD localMessageId INTEGER DEFAULT -1");
        }

        // Must stay last: the tables dropped above exist again only after this call.
        onCreate(db);
    }

    /**
     * Seeds the ten boxes and the tag rows into the given connection, which is the one being
     * created or upgraded, so nothing here goes through database(). addBox takes name, position,
     * box id and visibility in that order; the box ids 0, 1 and 2 of Chats, Groups and Unnamed are
     * the values establishThreads writes for single, group and unknown-sender threads.
     */
    public void insertBoxes(SQLiteDatabase db) {
        addBox(db, context.getString(R.string.stream_tab_title), -1, 6, true);
        addBox(db, context.getString(R.string.label_all), 0, 4, true);
        addBox(db, context.getString(R.string.chats), 1, 0, true);
        addBox(db, context.getString(R.string.groups), 2, 1, true);
        addBox(db, context.getString(R.string.unnamed), 3, 2, true);
        // Unread and Blocked are the only two boxes seeded hidden.
        addBox(db, context.getString(R.string.unread), 4, 5, false);
        addBox(db, context.getString(R.string.blocked), -2, 3, false);

        addBox(db, context.getString(R.string.polls), 5, 7, true);
        addBox(db, context.getString(R.string.poll_discussions), 6, 8, true);
        addBox(db, context.getString(R.string.menu), -3, 9, true);

        // Gender tags use key gender with values male and female; with replace set, addTagImproved
        // renames an existing row for the same key and value or inserts a hidden one after the
        // highest position.
        addTagImproved(db, context.getString(R.string.male), "gender", "male", true);
        addTagImproved(db, context.getString(R.string.female), "gender", "female", true);

        String s;
        String t;

        // Each relationship type pair carries the stored value in first and the display text in
        // second, whose first letter is upper-cased, so a display text of abc becomes Abc. A
        // display text must be non-empty, since substring(0, 1) throws on an empty string.
        for (int i = 0; i < TagDataHandler.relationshipTypes.size(); i++) {
            s = TagDataHandler.relationshipTypes.get(i).first;
            t = TagDataHandler.relationshipTypes.get(i).second;
            addTagImproved(db, t.substring(0, 1).toUpperCase() + t.substring(1), "relation_status", s, true);
        }
    }

    /**
     * Repeats the box list of insertBoxes through updateBox, which uses the shared connection
     * instead of a passed one and matches a row only when both its seeded position and box id
     * still agree; when no row agrees, a new one is inserted.
     */
    public void updateBoxes() {
        updateBox(context.getString(R.string.stream_tab_title), -1, 6, true);
        updateBox(context.getString(R.string.label_all), 0, 4, true);
        updateBox(context.getString(R.string.chats), 1, 0, true);
        updateBox(context.getString(R.string.groups), 2, 1, true);
        updateBox(context.getString(R.string.unnamed), 3, 2, true);
        updateBox(context.getString(R.string.unread), 4, 5, false);
        updateBox(context.getString(R.string.blocked), -2, 3, false);

        updateBox(context.getString(R.string.polls), 5, 7, true);
        updateBox(context.getString(R.string.poll_discussions), 6, 8, true);
        updateBox(context.getString(R.string.menu), -3, 9, true);
    }

    /**
     * Renames the row at the given position and box, or inserts it with the given values if none
     * exists. On SQLiteException the shared connection is reset and the same steps run once more
     * on the rebuilt connection; an exception on that second pass reaches the caller.
     */
    public void updateBox(String name, int position, int box, boolean visible) {
        SQLiteDatabase db;
        String query;
        Cursor cursor;
        String[] selectionArgs = new String[]{String.valueOf(position), String.valueOf(box)};

        try {
            db = database(context);

            query = "SELECT * FROM thread_labels WHERE position = ? AND box = ? LIMIT 1";

            cursor = db.rawQuery(query, selectionArgs);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    ContentValues c = new ContentValues();

                    c.put("name", name);
                    c.put("position", position);
                    c.put("box", box);
                    // Booleans put into ContentValues are stored as 1 or 0, which is what the
                    // visible = 1 filters in the label queries compare against.
                    c.put("visible", visible);

                    // also update names
                    db.insertWithOnConflict("thread_labels", null, c, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    // Position, box and visibility are written back with the values just read, so
                    // in effect only the name changes.
                    ContentValues c = new ContentValues();
                    c.put("name", name);
                    c.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                    c.put("box", cursor.getInt(cursor.getColumnIndex("box")));
                    c.put("visible", cursor.getInt(cursor.getColumnIndex("visible")) == 1);

                    db.update("thread_labels", c, "position = ? AND box = ?", selectionArgs);

                    cursor.close();
                }
            }
        } catch (SQLiteException sqe) {
            // Resetting tears down the shared helper, so the repeated steps below run on a newly
            // built connection.
            ensureActionable(context);

            sqe.printStackTrace();

            db = database(context);

            query = "SELECT * FROM thread_labels WHERE position = ? AND box = ? LIMIT 1";

            cursor = db.rawQuery(query, selectionArgs);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    ContentValues c = new ContentValues();
                    c.put("name", name);
                    c.put("position", position);
                    c.put("box", box);
                    c.put("visible", visible);

                    // also update names
                    db.insertWithOnConflict("thread_labels", null, c, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    ContentValues c = new ContentValues();
                    c.put("name", name);
                    c.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                    c.put("box", cursor.getInt(cursor.getColumnIndex("box")));
                    c.put("visible", cursor.getInt(cursor.getColumnIndex("visible")) == 1);

                    db.update("thread_labels", c, "position = ? AND box = ?", selectionArgs);

                    cursor.close();
                }
            }
        }
    }

    /**
     * thread_labels has no unique key other than id, so an existing row for the same box id is
     * looked up first and only renamed; otherwise a new row is added.
     */
    public void addBox(SQLiteDatabase db, String name, int position, int boxType, boolean visible) {
        // LIMIT 1 keeps only the first match if more than one row carries the same box id.
        Cursor cursor = db.rawQuery("SELECT id FROM thread_labels WHERE box = ? LIMIT 1",
                new String[]{String.valueOf(boxType)});
        try {
            if (cursor.moveToFirst()) {
                ContentValues n = new ContentValues();
                n.put("name", name);
                // Only the name changes, so a box the user moved or hid keeps its position and
                // visibility across upgrades while its title follows the current string resources.
                db.update("thread_labels", n, "id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                return;
            }
        } finally {
            // The finally closes the cursor on the early return as well.
            cursor.close();
        }

        // No id is put, so the replace policy has no key to match and the insert adds a new row
        // with the next autoincrement id.
        ContentValues c = new ContentValues();

        c.put("name", name);
        c.put("position", position);
        c.put("box", boxType);
        c.put("visible", visible);

        // also update names
        db.insertWithOnConflict("thread_labels", null, c, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Finds the newest row (highest id) for this key and value. If none exists, a hidden row is
     * added one past the current highest position, e.g. position 10 when the highest is 9, and
     * replace chooses between the replace and ignore conflict policies for that insert. If one
     * exists, its name is overwritten and its key, value and visibility are written back as read.
     * Only SQLiteException is caught, and it is just printed.
     */
    private void addTagImproved(SQLiteDatabase db, String name, String key, String val, boolean replace) {
        String whereSelect;
        Cursor cursor;
        String[] selectionArgs;

        whereSelect = "SELECT * FROM thread_labels WHERE tag_key = ? AND tag_val = ? ORDER By id DESC LIMIT 1";

        selectionArgs = new String[]{key, val};

        try {
            cursor = db.rawQuery(whereSelect, selectionArgs);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    ContentValues c = new ContentValues();

                    Cursor posCursor = db.rawQuery("SELECT MAX(position) FROM thread_labels", null);

                    if (posCursor != null) {
                        if (posCursor.moveToFirst()) {
                            c.put("position", posCursor.getLong(0) + 1);
                        }
                    }

                    if (posCursor != null) {
                        posCursor.close();
                    }

                    c.put("name", name);
                    c.put("tag_key", key);
                    c.put("tag_val", val);
                    // New tags start hidden; getLabelIDs still lists a tag once it is linked to
                    // some thread other than -10.
                    c.put("visible", false);

                    db.insertWithOnConflict("thread_labels", null, c,
                            replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    ContentValues c = new ContentValues();
                    c.put("name", name);
                    c.put("tag_key", cursor.getString(cursor.getColumnIndex("tag_key")));
                    c.put("tag_val", cursor.getString(cursor.getColumnIndex("tag_val")));
                    c.put("visible", cursor.getInt(cursor.getColumnIndex("visible")) == 1);

                    db.update("thread_labels", c, "id = ?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("id")))});
                }

                cursor.close();
            }
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
    }

    /**
     * Adds or renames a tag through the shared connection, inserting with the ignore policy where
     * insertBoxes uses replace; an existing row for the key and value is renamed either way.
     */
    public void addTag(String name, String key, String val) {
        SQLiteDatabase db = database(context);

        addTagImproved(db, name, key, val, false);
    }

    /**
     * Upserts by userID. An insert carries every field; an update writes every field except userID
     * and createdAt. Returns true when the insert yields a row id or the update changes exactly
     * one row, and false after an SQLiteException, which is printed. Because users.name and
     * users.number replace on conflict, inserting a user whose name or number is already stored
     * under another userID removes that older row.
     */
    public boolean addUser(CUser u) {
        boolean success = false;

        String sql = "SELECT * FROM users WHERE userID = ?";
        try {
            Cursor c = database(context).rawQuery(sql, new String[]{String.valueOf(u.getUserID())});
            if (!c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("userID", u.getUserID());
                cv.put("name", u.getName());
                cv.put("userName", u.getUserName());
                cv.put("description", u.getDescription());
                cv.put("contactID", u.getContactID());
                cv.put("email", u.getEmail());
                cv.put("gender", u.getGender());
                cv.put("password", u.getPassword());
                cv.put("profileImage", u.getProfileImage());
                cv.put("city", u.getCity());
                cv.put("state", u.getState());
                cv.put("country", u.getCountry());
                cv.put("apiKey", u.getApiKey());
                cv.put("fcmID", u.getFCMID());
                cv.put("activeAccount", u.getActiveUser());
                cv.put("bucketID", u.getBucketID());
                cv.put("geo", u.getGeo());
                cv.put("utc", u.getUTC());
                cv.put("status", u.getStatus());
                cv.put("createdAt", u.getCreatedAt());
                cv.put("updateAt", u.getUpdatedAt());
                cv.put("publicKey", u.getPublicKey());
                cv.put("encryptedHash", u.getEncryptedHash());
                cv.put("isDMEnabled", u.isDMEnabled());
                cv.put("appPlatform", u.getAppPlatform());
                cv.put("appVersion", u.getAppVersion());
                cv.put("hashedUserId", u.getUserIdHash());
                cv.put("number", u.getNumber());

                long id = database(context).insertOrThrow("users", null, cv);
                success = id != -1;
            } else {
                // The update goes through this helper's own getWritableDatabase rather than
                // database(); for the helper in the static slot this is normally the same
                // connection.
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("name", u.getName());
                cv.put("userName", u.getUserName());
                cv.put("description", u.getDescription());
                cv.put("contactID", u.getContactID());
                cv.put("email", u.getEmail());
                cv.put("gender", u.getGender());
                cv.put("password", u.getPassword());
                cv.put("profileImage", u.getProfileImage());
                cv.put("city", u.getCity());
                cv.put("state", u.getState());
                cv.put("country", u.getCountry());
                cv.put("apiKey", u.getApiKey());
                cv.put("fcmID", u.getFCMID());
                cv.put("activeAccount", u.getActiveUser());
                cv.put("bucketID", u.getBucketID());
                cv.put("geo", u.getGeo());
                cv.put("utc", u.getUTC());
                cv.put("status", u.getStatus());
                cv.put("updateAt", u.getUpdatedAt());
                cv.put("publicKey", u.getPublicKey());
                cv.put("encryptedHash", u.getEncryptedHash());
                cv.put("isDMEnabled", u.isDMEnabled());
                cv.put("appPlatform", u.getAppPlatform());
                cv.put("appVersion", u.getAppVersion());
                cv.put("hashedUserId", u.getUserIdHash());
                cv.put("number", u.getNumber());

                // userID is an int concatenated into the where clause, so the text needs no
                // quoting.
                long id = db.update("users", cv, "userID = " + u.getUserID(), null);
                // update returns how many rows changed; any count other than one is reported as
                // failure.
                success = id == 1;
            }
            c.close();
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return success;
    }

    /**
     * Calls addUser for each entry in order and ignores the individual results; an empty list
     * writes nothing.
     */
    public void addUsers(List<CUser> uList) {
        for (CUser u : uList) {
            addUser(u);
        }
    }

    /**
     * True only if every given number is a substring of some users.name with a userID other than
     * -1, so 1234 matches a stored name of +991234. The first miss or any exception returns false,
     * and an empty array returns true. A percent sign or underscore inside a number acts as a LIKE
     * wildcard.
     */
    public boolean areAllMeiUsers(String[] numbers) {
        for (String s : numbers) {
            Cursor pCursor = null;

            String[] selectionArgs = new String[]{'%' + s + '%'};
            try {
                SQLiteDatabase db = database(context);

                String whereSelect = "SELECT userID FROM users WHERE name LIKE ? AND userID != -1 LIMIT 1";
                pCursor = db.rawQuery(whereSelect, selectionArgs);
                if (pCursor == null || !pCursor.moveToFirst()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (pCursor != null) {
                    pCursor.close();
                }
            }
        }
        return true;
    }

    /**
     * Returns the userID of the first users row whose name contains the text, or -1; unlike
     * areAllMeiUsers it also accepts rows whose userID is -1. Any exception is reported to
     * Crashlytics, the connection is reset and the query runs once more, and the finally closes
     * whichever cursor was opened last.
     */
    public int getActiveUserIDbyNumber(String userName) {
        Cursor pCursor = null;
        int userID = -1;

        try {
            String[] selectionArgs = new String[]{'%' + userName + '%'};
            SQLiteDatabase db = database(context);

            String whereSelect = "SELECT userID FROM users WHERE name LIKE ? LIMIT 1";

            pCursor = db.rawQuery(whereSelect, selectionArgs);
            if (pCursor != null && pCursor.moveToFirst()) {
                userID = pCursor.getInt(0);
            }

            return userID;
        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);

            String[] selectionArgs = new String[]{'%' + userName + '%'};
            SQLiteDatabase db = database(context);

            String whereSelect = "SELECT userID FROM users WHERE name LIKE ? LIMIT 1";

            pCursor = db.rawQuery(whereSelect, selectionArgs);
            if (pCursor != null && pCursor.moveToFirst()) {
                userID = pCursor.getInt(0);
            }

            return userID;
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }
    }

    /**
     * Exact match on hashedUserId, returning -1 when no row has it; exceptions are not caught
     * here.
     */
    public int getActiveUserIDbyHash(String hashedUserId) {
        Cursor pCursor = null;
        int userID = -1;

        String[] selectionArgs = new String[]{hashedUserId};
        SQLiteDatabase db = database(context);

        String whereSelect = "SELECT userID FROM users WHERE hashedUserId = ? LIMIT 1";

        pCursor = db.rawQuery(whereSelect, selectionArgs);
        if (pCursor != null && pCursor.moveToFirst()) {
            userID = pCursor.getInt(0);
        }

        if (pCursor != null) {
            pCursor.close();
        }

        return userID;
    }

    /**
     * Returns column 3 of the first users row whose name contains the text, which in the onCreate
     * order is userName; when nothing matches or that column is null, the input text is returned
     * unchanged. There is no ORDER BY, so with several matches the row the query returns first
     * wins.
     */
    public String getExactPhoneNumer(String text) {
        Cursor pCursor = null;
        String userName = text;
        SQLiteDatabase db = database(context);
        String[] selectionArgs = new String[]{'%' + text + '%'};

        String whereSelect = "name like ?";
        pCursor = db.rawQuery("SELECT * FROM users WHERE "
                + whereSelect, selectionArgs);
        if (pCursor.moveToFirst()) {
            userName = pCursor.getString(3);
        }

        if (userName == null) {
            userName = text;
        }

        pCursor.close();
        return userName;
    }

    /**
     * Exact match on name; column 22 is publicKey in the onCreate order. An empty string comes
     * back when no row matches.
     */
    public String getPublicKeyByNumber(String number) {
        Cursor pCursor = null;
        String publicKey = "";
        SQLiteDatabase db = database(context);
        String[] selectionArgs = new String[]{number};

        String whereSelect = "name = ?";
        pCursor = db.rawQuery("SELECT * FROM users WHERE "
                + whereSelect, selectionArgs);
        if (pCursor.moveToFirst()) {
            publicKey = pCursor.getString(22);
        }

        pCursor.close();

        return publicKey;
    }

    /**
     * Does nothing when the number or key is null or the key is empty, so a stored key is never
     * overwritten with an empty value. Failures are printed and sent to Crashlytics.
     */
    public void updatePublicKeyByNumber(String number, String publicKy) {
        if (number != null && publicKy != null && !publicKy.isEmpty()) {
            ContentValues cv = new ContentValues();
            String[] contactIdentifier = new String[1];
            cv.put("publicKey", publicKy);
            contactIdentifier[0] = number;
            try {
                database(context).update("users", cv, "name = ?", contactIdentifier);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Looks up the own account by the phone number saved in preferences, taking the highest userID
     * when several rows match, and returns column 1 (userID) or -1. If the query itself throws,
     * the users table is created if it is absent and -1 is returned without a retry.
     */
    public int getMyActiveUserID() {
        Cursor pCursor;
        int userID = -1;
        String[] selectionArgs = new String[]{CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)};

        try {
            pCursor = database(context).rawQuery("SELECT * FROM users WHERE name = ? ORDER BY userID DESC LIMIT 1", selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();

            SQLiteDatabase db = database(context);
            db.beginTransactionNonExclusive();
            try {
                // execSQL with a bind-argument array throws IllegalArgumentException when that
                // array is null, so the table is in practice created by the argument-free call in
                // the IllegalArgumentException handler, which also marks the transaction
                // successful.
                db.execSQL("CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)", null);
                db.setTransactionSuccessful();
            } catch (SQLiteException sqe) {
                FirebaseCrashlytics.getInstance().recordException(sqe);
            } catch (IllegalArgumentException iae) {
                FirebaseCrashlytics.getInstance().recordException(iae);

                db.execSQL("CREATE TABLE IF NOT EXISTS users ( _id INTEGER PRIMARY KEY autoincrement, userID INTEGER, name TEXT, userName TEXT, description TEXT, contactID INTEGER, email TEXT, gender TEXT, password TEXT, profileImage TEXT, city TEXT, state TEXT, country TEXT, apiKey TEXT DEFAULT '', fcmID TEXT, activeAccount INTEGER DEFAULT 0,bucketID TEXT, geo TEXT , utc TEXT, status INTEGER DEFAULT 0, createdAt DATETIME, updateAt DATETIME, publicKey TEXT DEFAULT '', encryptedHash TEXT DEFAULT '', isDMEnabled INTEGER DEFAULT 0, appPlatform TEXT DEFAULT '', appVersion TEXT DEFAULT '', hashedUserId TEXT DEFAULT '', number TEXT DEFAULT '', UNIQUE (number) ON CONFLICT REPLACE, UNIQUE (userID), UNIQUE (name) ON CONFLICT REPLACE)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return -1;
        }

        if (pCursor.moveToFirst()) {
            userID = pCursor.getInt(1);
        }

        pCursor.close();
        return userID;
    }

    /**
     * Fills a CUser from the own account row by column positions 1 to 28, relying on the onCreate
     * order of users; with no row the CUser keeps its default fields. On IllegalStateException the
     * users table is dropped through this helper's own connection and the partly filled user is
     * returned; getMyActiveUserID's fallback is what creates the table again when its query fails.
     */
    public CUser getMyActiveUserInfo() {
        Cursor pCursor = null;
        CUser user = new CUser();
        String[] selectionArgs = new String[]{CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)};

        try {
            SQLiteDatabase db = database(context);
            pCursor = db.rawQuery("SELECT * FROM users WHERE name = ? ORDER BY userID DESC LIMIT 1", selectionArgs);
            if (pCursor != null && pCursor.moveToFirst()) {
                user.setUserID(pCursor.getInt(1));
                user.setName(pCursor.getString(2));
                user.setUserName(pCursor.getString(3));
                user.setDescription(pCursor.getString(4));
                user.setContactID(pCursor.getLong(5));
                user.setEmail(pCursor.getString(6));
                user.setGender(pCursor.getString(7));
                user.setPassword(pCursor.getString(8));
                user.setProfileImage(pCursor.getString(9));
                user.setCity(pCursor.getString(10));
                user.setState(pCursor.getString(11));
                user.setCountry(pCursor.getString(12));
                user.setApiKey(pCursor.getString(13));
                user.setFCMID(pCursor.getString(14));
                user.setActiveUser(pCursor.getInt(15));
                user.setBucketID(pCursor.getString(16));
                user.setGeo(pCursor.getString(17));
                user.setUTC(pCursor.getString(18));
                user.setStatus(pCursor.getInt(19));
                user.setCreatedAt(pCursor.getString(20));
                user.setUpdatedAt(pCursor.getString(21));
                user.setPublicKey(pCursor.getString(22));
                user.setEncryptedHash(pCursor.getString(23));
                // isDMEnabled is stored as an integer, so it is read as one.
                user.setDMEnabled(pCursor.getInt(24) == 1);
                user.setAppPlatform(pCursor.getString(25));
                user.setAppVersion(pCursor.getString(26));
                user.setUserIdHash(pCursor.getString(27));
                user.setNumber(pCursor.getString(28));
            }

            if (pCursor != null) {
                pCursor.close();
            }
            return user;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS users");
            return user;
        }
    }

    /**
     * Same positional mapping as getMyActiveUserInfo, selected by userID and without error
     * handling; a missing row gives a CUser with default fields.
     */
    public CUser getActiveUserInfoById(int userID) {
        CUser user = new CUser();
        String[] selectionArgs = new String[]{String.valueOf(userID)};

        SQLiteDatabase db = database(context);
        Cursor pCursor = db.rawQuery("SELECT * FROM users WHERE userID = ?", selectionArgs);
        if (pCursor.moveToFirst()) {
            user.setUserID(pCursor.getInt(1));
            user.setName(pCursor.getString(2));
            user.setUserName(pCursor.getString(3));
            user.setDescription(pCursor.getString(4));
            user.setContactID(pCursor.getLong(5));
            user.setEmail(pCursor.getString(6));
            user.setGender(pCursor.getString(7));
            user.setPassword(pCursor.getString(8));
            user.setProfileImage(pCursor.getString(9));
            user.setCity(pCursor.getString(10));
            user.setState(pCursor.getString(11));
            user.setCountry(pCursor.getString(12));
            user.setApiKey(pCursor.getString(13));
            user.setFCMID(pCursor.getString(14));
            user.setActiveUser(pCursor.getInt(15));
            user.setBucketID(pCursor.getString(16));
            user.setGeo(pCursor.getString(17));
            user.setUTC(pCursor.getString(18));
            user.setStatus(pCursor.getInt(19));
            user.setCreatedAt(pCursor.getString(20));
            user.setUpdatedAt(pCursor.getString(21));
            user.setPublicKey(pCursor.getString(22));
            user.setEncryptedHash(pCursor.getString(23));
            user.setDMEnabled(pCursor.getInt(24) == 1);
            user.setAppPlatform(pCursor.getString(25));
            user.setAppVersion(pCursor.getString(26));
            user.setUserIdHash(pCursor.getString(27));
            user.setNumber(pCursor.getString(28));

        }
        pCursor.close();
        return user;
    }

    /**
     * Sets activeAccount to 1 for this userID only; other rows keep their value.
     */
    public void setUserToActive(int userID) {
        ContentValues cv = new ContentValues();
        cv.put("activeAccount", 1);
        database(context).update("users", cv, "userID=" + userID, null);
    }

    /**
     * Reads activeAccount, status and the DM flag for an exact name match into an otherwise empty
     * CUser. An SQLiteException drops the users table and returns that user.
     */
    public CUser getUserStateByNumber(String number) {
        CUser user = new CUser();
        Cursor pCursor = null;
        try {
            String[] selectionArgs = new String[]{number};
            SQLiteDatabase db = database(context);
            String WhereSelect = "SELECT activeAccount, status, isDMEnabled FROM users WHERE name = ?";
            pCursor = db.rawQuery(WhereSelect, selectionArgs);
            if (pCursor != null && pCursor.moveToFirst()) {
                user.setActiveUser(pCursor.getInt(0));
                user.setStatus(pCursor.getInt(1));
                user.setDMEnabled(pCursor.getInt(2) == 1);
            }
            if (pCursor != null) {
                pCursor.close();
            }
            return user;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
            this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS users");
            return user;
        }
    }

    /**
     * Writes the new push token and its update time for this userID only.
     */
    public void updateActiveUserToken(int userID, String token, String updatedAt) {
        ContentValues cv = new ContentValues();
        cv.put("fcmID", token);
        cv.put("updateAt", updatedAt);
        database(context).update("users", cv, "userID=" + userID, null);
    }

    /**
     * Upserts by contactID. Both branches write every field except isMember, which therefore takes
     * its default of 0 on insert and keeps its stored value on update; the update also rewrites
     * contactID and createdAt.
     */
    public void addContact(CContact c) {
        String sql = "SELECT * FROM contacts WHERE contactID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(c.getContactID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("recipientID", c.getRecipientID());
            cv.put("contactID", c.getContactID());
            cv.put("userID", c.getUserID());
            cv.put("numbers", c.getNumber());
            cv.put("rawNumber", c.getRawNumber());
            cv.put("numbersCode", c.getNumberCode());
            cv.put("numbersCountry", c.getNumberCountry());
            cv.put("contactType", c.getContactType());
            cv.put("name", c.getName());
            cv.put("userImage", c.getUserImage());
            cv.put("label", c.getLabel());
            cv.put("description", c.getDescription());
            cv.put("isSync", c.getIsSync());
            cv.put("createdAt", c.getCreatedAt());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("hashedNumber", c.getHashedNumber());
            cv.put("isUploaded", c.isUploaded());

            database(context).insertOrThrow("contacts", null, cv);
        } else {
            // SQLiteOpenHelper returns its writable connection from getReadableDatabase whenever
            // one can be opened, which is what lets the update go through this call.
            SQLiteDatabase readableDb = this.getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("recipientID", c.getRecipientID());
            cv.put("contactID", c.getContactID());
            cv.put("userID", c.getUserID());
            cv.put("numbers", c.getNumber());
            cv.put("rawNumber", c.getRawNumber());
            cv.put("numbersCode", c.getNumberCode());
            cv.put("numbersCountry", c.getNumberCountry());
            cv.put("contactType", c.getContactType());
            cv.put("name", c.getName());
            cv.put("userImage", c.getUserImage());
            cv.put("label", c.getLabel());
            cv.put("description", c.getDescription());
            cv.put("isSync", c.getIsSync());
            cv.put("createdAt", c.getCreatedAt());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("isUploaded", c.isUploaded());
            cv.put("hashedNumber", c.getHashedNumber());
            cv.put("isUploaded", c.isUploaded());
            readableDb.update("contacts", cv, "contactID = " + c.getContactID(), null);
        }
        cursor.close();
    }

    /**
     * Upserts by the exact numbers text rather than addContact's contactID key, and its update
     * also writes isMember. Because of the null check, a null cursor takes the update branch.
     */
    public void addRawContact(CContact c) {

        String sql = "SELECT * FROM contacts WHERE numbers = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(c.getNumber())});
        if (cursor != null && !cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("recipientID", c.getRecipientID());
            cv.put("contactID", c.getContactID());
            cv.put("userID", c.getUserID());
            cv.put("numbers", c.getNumber());
            cv.put("rawNumber", c.getRawNumber());
            cv.put("numbersCode", c.getNumberCode());
            cv.put("numbersCountry", c.getNumberCountry());
            cv.put("contactType", c.getContactType());
            cv.put("name", c.getName());
            cv.put("userImage", c.getUserImage());
            cv.put("label", c.getLabel());
            cv.put("description", c.getDescription());
            cv.put("isSync", c.getIsSync());
            cv.put("createdAt", c.getCreatedAt());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("hashedNumber", c.getHashedNumber());
            cv.put("isUploaded", c.isUploaded());

            database(context).insertOrThrow("contacts", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("recipientID", c.getRecipientID());
            cv.put("contactID", c.getContactID());
            cv.put("userID", c.getUserID());
            cv.put("numbers", c.getNumber());
            cv.put("rawNumber", c.getRawNumber());
            cv.put("numbersCode", c.getNumberCode());
            cv.put("numbersCountry", c.getNumberCountry());
            cv.put("contactType", c.getContactType());
            cv.put("name", c.getName());
            cv.put("userImage", c.getUserImage());
            cv.put("label", c.getLabel());
            cv.put("description", c.getDescription());
            cv.put("isSync", c.getIsSync());
            cv.put("isMember", c.getIsMember());
            cv.put("createdAt", c.getCreatedAt());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("hashedNumber", c.getHashedNumber());
            cv.put("isUploaded", c.isUploaded());
            database(context).update("contacts", cv, "numbers = ?", new String[]{String.valueOf(c.getNumber())});
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fills a CContact from the first contacts row whose numbers contains the given text, by
     * position for cID through updatedAt (skipping code, country, label and description) and by
     * name for hashedNumber and isUploaded. Those two are read by name because their order differs
     * between a freshly created table and one that received isUploaded through the version 59
     * upgrade. A miss returns an empty CContact.
     */
    public CContact getContactByNumber(String number) {
        CContact c = new CContact();
        String sql = "SELECT * FROM contacts WHERE numbers LIKE ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{'%' + number + '%'});
        if (cursor != null && cursor.moveToFirst()) {
            c.setCID(cursor.getLong(0));
            c.setRecipientID(cursor.getInt(1));
            c.setContactID(cursor.getLong(2));
            c.setUserID(cursor.getInt(3));
            c.setNumber(cursor.getString(4));
            c.setRawNumber(cursor.getString(5));
            c.setContactType(cursor.getInt(8));
            c.setName(cursor.getString(9));
            c.setUserImage(cursor.getString(10));
            c.setIsSync(cursor.getInt(13));
            c.setIsMember(cursor.getInt(14));
            c.setCreatedAt(cursor.getString(15));
            c.setUpdatedAt(cursor.getString(16));
            c.setHashedNumber(cursor.getString(cursor.getColumnIndex("hashedNumber")));
            c.setUploaded(cursor.getInt(cursor.getColumnIndex("isUploaded")) == 1);

        }
        if (cursor != null) {
            cursor.close();
        }

        return c;
    }

    /**
     * Upserts a message under one of two keys: while the server messageID is -1 the row is found
     * by localMessageId, otherwise by messageID. Inserts write every column; updates leave the
     * stored threadID and createdAt as they are. Parts are turned into JSON with Gson and stored
     * as bytes in the platform default charset, which the readers decode the same way.
     */
    public void addMessage(CMessage m) {

        if (m.getMessageID() == -1) {
            String sql = "SELECT * FROM messages WHERE localMessageId = ?";
            Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(m.getLocalMessageId())});
            if (!cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("messageID", m.getMessageID());
                cv.put("userID", m.getUserID());
                cv.put("content", m.getContent());
                cv.put("threadID", m.getThreadID());
                cv.put("topicID", m.getTopicID());
                cv.put("channelID", m.getChannelID());
                cv.put("isRead", m.getIsRead());
                cv.put("isError", m.getIsError());
                cv.put("hasSelected", m.getHasSelected());
                cv.put("hasAttachment", m.getHasAttachment());
                cv.put("messageFrom", m.getMessageFrom());
                cv.put("messageType", m.getMessageType());
                cv.put("isSync", m.getIsSync());
                cv.put("createdAt", m.getCreatedAt());
                cv.put("updatedAt", m.getUpdatedAt());
                cv.put("fileId", m.getFileId());
                cv.put("isImage", m.isImage());
                cv.put("filePath", m.getFilePath());
                cv.put("localMessageId", m.getLocalMessageId());
                cv.put("flag", m.getFlag());
                cv.put("flagText", m.getFlagText());
                cv.put("isIncognito", m.isIncognito());
                // Serializing with ArrayList.class writes the list's runtime contents; the readers
                // parse the text back with a TypeToken for ArrayList<Parts>.
                String mParts = new Gson().toJson(m.getParts(), ArrayList.class);
                cv.put("messageParts", mParts.getBytes());
                database(context).insertOrThrow("messages", null, cv);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("messageID", m.getMessageID());
                cv.put("userID", m.getUserID());
                cv.put("content", m.getContent());
                cv.put("topicID", m.getTopicID());
                cv.put("channelID", m.getChannelID());
                cv.put("isRead", m.getIsRead());
                cv.put("isError", m.getIsError());
                cv.put("hasSelected", m.getHasSelected());
                cv.put("hasAttachment", m.getHasAttachment());
                cv.put("messageFrom", m.getMessageFrom());
                cv.put("messageType", m.getMessageType());
                cv.put("isSync", m.getIsSync());
                cv.put("updatedAt", m.getUpdatedAt());
                cv.put("fileId", m.getFileId());
                cv.put("isImage", m.isImage());
                cv.put("filePath", m.getFilePath());
                cv.put("localMessageId", m.getLocalMessageId());
                cv.put("flag", m.getFlag());
                cv.put("flagText", m.getFlagText());
                cv.put("isIncognito", m.isIncognito());
                String mParts = new Gson().toJson(m.getParts(), ArrayList.class);
                cv.put("messageParts", mParts.getBytes());
                database(context).update("messages", cv, "localMessageId = " + m.getLocalMessageId(), null);
            }
            cursor.close();
        } else {
            String sql = "SELECT * FROM messages WHERE messageID = ?";
            Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(m.getMessageID())});
            if (!cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("messageID", m.getMessageID());
                cv.put("userID", m.getUserID());
                cv.put("content", m.getContent());
                cv.put("threadID", m.getThreadID());
                cv.put("topicID", m.getTopicID());
                cv.put("channelID", m.getChannelID());
                cv.put("isRead", m.getIsRead());
                cv.put("isError", m.getIsError());
                cv.put("hasSelected", m.getHasSelected());
                cv.put("hasAttachment", m.getHasAttachment());
                cv.put("messageFrom", m.getMessageFrom());
                cv.put("messageType", m.getMessageType());
                cv.put("isSync", m.getIsSync());
                cv.put("createdAt", m.getCreatedAt());
                cv.put("updatedAt", m.getUpdatedAt());
                cv.put("fileId", m.getFileId());
                cv.put("isImage", m.isImage());
                cv.put("filePath", m.getFilePath());
                cv.put("localMessageId", m.getLocalMessageId());
                cv.put("flag", m.getFlag());
                cv.put("flagText", m.getFlagText());
                cv.put("isIncognito", m.isIncognito());
                // In the server-id branch an OutOfMemoryError while serializing stores NULL
                // instead of the parts, so the message row itself is still saved; messageParts can
                // therefore be NULL.
                try {
                    String mParts = new Gson().toJson(m.getParts(), ArrayList.class);
                    cv.put("messageParts", mParts.getBytes());
                } catch (OutOfMemoryError oome) {
                    cv.putNull("messageParts");
                }
                database(context).insertOrThrow("messages", null, cv);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("messageID", m.getMessageID());
                cv.put("userID", m.getUserID());
                cv.put("content", m.getContent());
                cv.put("topicID", m.getTopicID());
                cv.put("channelID", m.getChannelID());
                cv.put("isRead", m.getIsRead());
                cv.put("isError", m.getIsError());
                cv.put("hasSelected", m.getHasSelected());
                cv.put("hasAttachment", m.getHasAttachment());
                cv.put("messageFrom", m.getMessageFrom());
                cv.put("messageType", m.getMessageType());
                cv.put("isSync", m.getIsSync());
                cv.put("updatedAt", m.getUpdatedAt());
                cv.put("fileId", m.getFileId());
                cv.put("isImage", m.isImage());
                cv.put("filePath", m.getFilePath());
                cv.put("localMessageId", m.getLocalMessageId());
                cv.put("flag", m.getFlag());
                cv.put("flagText", m.getFlagText());
                cv.put("isIncognito", m.isIncognito());
                try {
                    String mParts = new Gson().toJson(m.getParts(), ArrayList.class);
                    cv.put("messageParts", mParts.getBytes());
                } catch (OutOfMemoryError oome) {
                    cv.putNull("messageParts");
                }
                database(context).update("messages", cv, "messageID = " + m.getMessageID(), null);
            }
            cursor.close();
        }
    }

    /**
     * Returns -1 when no row has that local id; otherwise the stored messageID, which is itself -1
     * until a server id has been written to the row.
     */
    public long getMessageIDFromLocalMessageId(long localMessageId) {
        long messageID = -1;
        String sql = "SELECT messageID FROM messages WHERE localMessageId = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(localMessageId)});
        if (cursor.moveToFirst()) {
            messageID = cursor.getLong(0);
        }
        cursor.close();
        return messageID;
    }

    /**
     * Maps columns 0 to 23 by position, following the onCreate order of messages, and decodes the
     * parts blob back into a list; with no match an empty CMessage is returned.
     */
    public CMessage getMessageFromMessageID(long messageID) {
        CMessage m = new CMessage();

        String sql = "SELECT * FROM messages WHERE messageID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(messageID)});
        if (cursor.moveToFirst()) {
            m.setMID(cursor.getLong(0));
            m.setMessageID(cursor.getLong(1));
            m.setUserID(cursor.getInt(2));
            m.setThreadID(cursor.getLong(3));
            m.setTopicID(cursor.getString(4));
            m.setChannelID(cursor.getLong(5));
            m.setContent(cursor.getString(6));
            m.setIsRead(cursor.getInt(7));
            m.setIsError(cursor.getInt(8));
            m.setHasSelected(cursor.getInt(9));
            m.setHasAttachment(cursor.getInt(10));
            m.setMessageFrom(cursor.getInt(11));
            m.setMessageType(cursor.getInt(12));
            m.setIsSync(cursor.getInt(13));
            m.setCreatedAt(cursor.getString(14));
            m.setUpdatedAt(cursor.getString(15));
            m.setFileId(cursor.getLong(16));
            m.setImage(cursor.getInt(17) != 0);
            m.setFilePath(cursor.getString(18));
            m.setLocalMessageId(cursor.getLong(19));
            m.setFlag(cursor.getInt(20));
            m.setFlagText(cursor.getString(21));
            m.setIncognito(cursor.getInt(22) != 0);
            // The blob bytes are turned back into JSON text with the platform default charset, the
            // same one getBytes used when storing.
            byte[] data = cursor.getBlob(23);
            String mpString = new String(data);
            Type mpType = new TypeToken<ArrayList<Parts>>() {}.getType();
            ArrayList<Parts> mpObject = new Gson().fromJson(mpString, mpType);
            m.setParts(mpObject);
        }
        cursor.close();
        return m;
    }

    /**
     * Picks the message with the highest messageID in the thread that was not sent by the given
     * user; only local id, server id, sender, thread and channel are filled.
     */
    public CMessage getLatestIncomingMessage(long threadID, int userID) {
        CMessage m = new CMessage();

        String sql = "SELECT * FROM messages WHERE threadID = ? AND userID != ? ORDER BY messageID DESC LIMIT 1";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(threadID), String.valueOf(userID)});
        if (cursor.moveToFirst()) {
            m.setMID(cursor.getLong(0));
            m.setMessageID(cursor.getLong(1));
            m.setUserID(cursor.getInt(2));
            m.setThreadID(cursor.getLong(3));
            m.setChannelID(cursor.getLong(5));
        }
        cursor.close();
        return m;
    }

    /**
     * Updates every row with this local id; the flag text is stored as given, including null.
     */
    public void updateMessageFlag(long localMessageId, int flag, String flagText) {
        ContentValues cv = new ContentValues();
        cv.put("flag", flag);
        cv.put("flagText", flagText);
        database(context).update("messages", cv, "localMessageId=" + localMessageId, null);
    }

    /**
     * False when no row has the local id; any non-zero stored value counts as true.
     */
    public boolean isIncognito(long lmID) {
        boolean result = false;
        String sql = "SELECT isIncognito FROM messages WHERE localMessageId = ?";
        Cursor c = database(context).rawQuery(sql, new String[]{String.valueOf(lmID)});
        if (c.moveToFirst()) {
            if (c.getInt(0) != 0) {
                result = true;
            }
        }
        c.close();
        return result;
    }

    /**
     * Upserts the thread-to-channel mapping by threadID; both branches write all three columns.
     */
    public void addMessageConversion(CMessageConversion mc) {
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(mc.getThreadID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("threadID", mc.getThreadID());
            cv.put("channelID", mc.getChannelID());
            cv.put("createdAt", mc.getCreatedAt());

            database(context).insertOrThrow("message_conversion", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("threadID", mc.getThreadID());
            cv.put("channelID", mc.getChannelID());
            cv.put("createdAt", mc.getCreatedAt());

            // The thread id is quoted as text here; SQLite converts it to a number when comparing
            // with the integer primary key, so this matches the same row as the unquoted lookup
            // above.
            database(context).update("message_conversion", cv, "threadID = '"
                    + mc.getThreadID() + "'", null);
        }
        cursor.close();
    }

    public CMessageConversion getMessageConversation(long tID) {
        CMessageConversion mc = new CMessageConversion();
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(tID)});
        if (cursor != null && cursor.moveToFirst()) {
            mc.setThreadID(cursor.getLong(0));
            mc.setChannelID(cursor.getLong(1));
            mc.setCreatedAt(cursor.getString(2));
        }
        if (cursor != null) {
            cursor.close();
        }

        return mc;
    }

    /**
     * Reads column 1, channelID, of the mapping; -1 when the thread has none.
     */
    public long getChannelIDFromThreadID(long tID) {
        long channelID = -1;
        String sql = "SELECT * FROM message_conversion WHERE threadID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(tID)});
        if (cursor.moveToFirst()) {
            channelID = cursor.getLong(1);
        }
        cursor.close();
        return channelID;
    }

    /**
     * With several threads mapped to one channel, the first row the query returns wins, as no
     * order is given.
     */
    public long getThreadIDFromChannelID(long channelID) {
        long tID = -1;
        String sql = "SELECT threadID FROM message_conversion WHERE channelID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(channelID)});
        if (cursor.moveToFirst()) {
            tID = cursor.getLong(0);
        }
        cursor.close();
        return tID;
    }

    /**
     * Column 1 is name in the onCreate order of channels; an empty string when the channel is
     * absent.
     */
    public String getGroupNameFromChannelID(long channelID) {
        String groupName = "";
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(channelID)});
        if (cursor.moveToFirst()) {
            groupName = cursor.getString(1);
        }
        cursor.close();
        return groupName;
    }

    /**
     * Column 8 is groupProfileImagePath in the onCreate order; an empty string when the channel is
     * absent.
     */
    public String getGroupProfileImagePath(long channelID) {
        String groupProfileImagePath = "";
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(channelID)});
        if (cursor.moveToFirst()) {
            groupProfileImagePath = cursor.getString(8);
        }
        cursor.close();
        return groupProfileImagePath;
    }

    /**
     * Column 7 is groupProfileImageID in the onCreate order; -1 when the channel is absent.
     */
    public long getGroupImageIdFromChannel(long channelID) {
        long imgID = -1;
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(channelID)});
        if (cursor.moveToFirst()) {
            imgID = cursor.getLong(7);
        }
        cursor.close();

        return imgID;
    }

    /**
     * Upserts by channelID; an update changes only name, members, updatedAt and the two group
     * image fields, keeping topicID, creator and createdAt.
     */
    public void addChannel(CChannel c) {
        String sql = "SELECT * FROM channels WHERE channelID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(c.getChannelID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("channelID", c.getChannelID());
            cv.put("name", c.getName());
            cv.put("topicID", c.getTopicID());
            cv.put("userIDs", c.getUserIDs());
            cv.put("createdBy", c.getCreatedBy());
            cv.put("createdAt", c.getCreatedAt());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("groupProfileImageID", c.getGroupProfileImageID());
            cv.put("groupProfileImagePath", c.getGroupProfileImagePath());

            database(context).insertOrThrow("channels", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("name", c.getName());
            cv.put("userIDs", c.getUserIDs());
            cv.put("updatedAt", c.getUpdatedAt());
            cv.put("groupProfileImageID", c.getGroupProfileImageID());
            cv.put("groupProfileImagePath", c.getGroupProfileImagePath());

            database(context).update("channels", cv, "channelID = " + c.getChannelID(), null);
        }
        cursor.close();
    }

    /**
     * Upserts by dmID. An object whose dmID matches no row is inserted under a fresh autoincrement
     * id, which is neither written back nor returned; an update changes content, delay, type and
     * updatedAt only.
     */
    public void addOrUpdateDrunkMessage(CDrunkMessage dm) {
        String sql = "SELECT * FROM drunk_messages WHERE dmID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(dm.getDmID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("content", dm.getContent());
            cv.put("delay", dm.getDelay());
            cv.put("type", dm.getType());
            cv.put("recipientNumber", dm.getRecipientNumber());
            cv.put("createdBy", dm.getCreatedBy());
            cv.put("channelID", dm.getChannelID());
            cv.put("threadID", dm.getThreadID());
            cv.put("createdAt", dm.getCreatedAt());
            cv.put("updatedAt", dm.getUpdatedAt());
            cv.put("localMessageId", dm.getLocalMessageId());

            database(context).insertOrThrow("drunk_messages", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("content", dm.getContent());
            cv.put("delay", dm.getDelay());
            cv.put("type", dm.getType());
            cv.put("updatedAt", dm.getCreatedAt());

            database(context).update("drunk_messages", cv, "dmID = " + dm.getDmID(), null);
        }
        cursor.close();
    }

    /**
     * Returns every scheduled row whose delay is at or before the given value, newest createdAt
     * first. The comparison is on the stored values; for text timestamps it is a string
     * comparison, which follows time order only when the argument and the stored delays share one
     * fixed-width, year-first format.
     */
    public List<CDrunkMessage> getDrunkMessages(String delay, int currentUserID) {
        List<CDrunkMessage> dList = new ArrayList<CDrunkMessage>();
        String sql = "SELECT * FROM drunk_messages WHERE delay <= ? ORDER BY createdAt DESC";
        Cursor cursor = database(context).rawQuery(sql, new String[]{delay});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                CDrunkMessage dm = new CDrunkMessage();
                dm.setDmID(cursor.getLong(0));
                dm.setContent(cursor.getString(1));
                dm.setDelay(cursor.getString(2));
                dm.setType(cursor.getInt(3));
                dm.setRecipientNumber(cursor.getString(4));
                dm.setCreatedBy(cursor.getInt(5));
                dm.setChannelID(cursor.getLong(6));
                dm.setThreadID(cursor.getLong(7));
                dm.setCreatedAt(cursor.getString(8));
                dm.setUpdatedAt(cursor.getString(9));
                dm.setLocalMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("localMessageId")));

                dList.add(dm);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return dList;
    }

    /**
     * Deletes with the same cutoff test as getDrunkMessages, so passing the same value after
     * sending removes the rows that were read plus any added since with a delay at or before it.
     */
    public void removeSentDrunkMessages(String delay) {
        String sql = "DELETE FROM drunk_messages WHERE delay <= ?";
        database(context).execSQL(sql, new Object[]{String.valueOf(delay)});
    }

    /** The scheduled row of one message, dropped when its scheduling is cancelled. */
    public void removeDrunkMessage(long localMessageId) {
        database(context).delete("drunk_messages", "localMessageId = ?", new String[]{String.valueOf(localMessageId)});
    }

    /**
     * Upserts by emID and returns the new row id after an insert, or the object's own emID after
     * an update; an update changes content, timing, data flag, type and updatedAt only.
     */
    public long addOrUpdateExplodeMessage(CExplodeMessage em) {
        long emID = em.getEmID();
        String sql = "SELECT * FROM explode_messages WHERE emID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(em.getEmID())});

        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("content", em.getContent());
            cv.put("delay", em.getDelay());
            cv.put("delayMillis", em.getDelayMillis());
            cv.put("isDataMessage", em.isDataMessage());
            cv.put("type", em.getType());
            cv.put("recipientNumber", em.getRecipientNumber());
            cv.put("createdBy", em.getCreatedBy());
            cv.put("channelID", em.getChannelID());
            cv.put("threadID", em.getThreadID());
            cv.put("createdAt", em.getCreatedAt());
            cv.put("updatedAt", em.getUpdatedAt());

            emID = database(context).insertOrThrow("explode_messages", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("content", em.getContent());
            cv.put("delay", em.getDelay());
            cv.put("delayMillis", em.getDelayMillis());
            cv.put("isDataMessage", em.isDataMessage());
            cv.put("type", em.getType());
            cv.put("updatedAt", em.getCreatedAt());

            database(context).update("explode_messages", cv, "emID = " +
                    em.getEmID(), null);
        }
        cursor.close();
        return emID;
    }

    /**
     * Same upsert as the exploding variant, plus the message uri as text. An insert stores an
     * empty string for a null uri, while an update calls toString on it directly and so needs a
     * non-null uri.
     */
    public long addOrUpdateDisappearingMessage(DisappearingMessage dm) {
        long dmID = dm.getEmID();
        String sql = "SELECT * FROM disappearing_messages WHERE dmID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(dm.getEmID())});

        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("content", dm.getContent());
            cv.put("delay", dm.getDelay());
            cv.put("delayMillis", dm.getDelayMillis());
            cv.put("isDataMessage", dm.isDataMessage());
            cv.put("type", dm.getType());
            cv.put("recipientNumber", dm.getRecipientNumber());
            cv.put("createdBy", dm.getCreatedBy());
            cv.put("channelID", dm.getChannelID());
            cv.put("threadID", dm.getThreadID());
            cv.put("createdAt", dm.getCreatedAt());
            cv.put("updatedAt", dm.getUpdatedAt());
            cv.put("mUri", dm.getMessageUri() != null ? dm.getMessageUri().toString() : "");

            dmID = database(context).insertOrThrow("disappearing_messages", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("content", dm.getContent());
            cv.put("delay", dm.getDelay());
            cv.put("delayMillis", dm.getDelayMillis());
            cv.put("isDataMessage", dm.isDataMessage());
            cv.put("type", dm.getType());
            cv.put("updatedAt", dm.getCreatedAt());
            cv.put("mUri", dm.getMessageUri().toString());
            database(context).update("disappearing_messages", cv, "dmID = " +
                    dm.getEmID(), null);
        }
        cursor.close();
        return dmID;
    }

    /**
     * dmID is the primary key, so the loop body runs at most once; an empty stored uri parses to a
     * Uri with empty text rather than null.
     */
    public DisappearingMessage getDisappearingMessageByDmId(long dmId) {
        DisappearingMessage dm = new DisappearingMessage();
        String sql = "SELECT * FROM disappearing_messages WHERE dmID = ? ";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(dmId)});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                dm.setEmID(cursor.getLong(0));
                dm.setContent(cursor.getString(1));
                dm.setDelay(cursor.getString(2));
                dm.setDelayMillis(cursor.getLong(3));
                dm.setDataMessage(cursor.getInt(4) == 1);
                dm.setType(cursor.getInt(5));
                dm.setRecipientNumber(cursor.getString(6));
                dm.setCreatedBy(cursor.getInt(7));
                dm.setChannelID(cursor.getLong(8));
                dm.setThreadID(cursor.getLong(9));
                dm.setCreatedAt(cursor.getString(10));
                dm.setUpdatedAt(cursor.getString(11));
                dm.setMessageUri(Uri.parse(cursor.getString(12)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return dm;
    }

    /**
     * Collects every disappearing row of the thread by position; rows whose threadID reads back as
     * -1 are skipped, so passing -1 yields an empty list.
     */
    public ArrayList<DisappearingMessage> getDisappearingMessage(long threadId) {
        ArrayList<DisappearingMessage> dList = new ArrayList<DisappearingMessage>();
        String sql = "SELECT * FROM disappearing_messages WHERE threadID = ? ";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(threadId)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                DisappearingMessage dm = new DisappearingMessage();
                dm.setEmID(cursor.getLong(0));
                dm.setContent(cursor.getString(1));
                dm.setDelay(cursor.getString(2));
                dm.setDelayMillis(cursor.getLong(3));
                dm.setDataMessage(cursor.getInt(4) == 1);
                dm.setType(cursor.getInt(5));
                dm.setRecipientNumber(cursor.getString(6));
                dm.setCreatedBy(cursor.getInt(7));
                dm.setChannelID(cursor.getLong(8));
                dm.setThreadID(cursor.getLong(9));
                dm.setCreatedAt(cursor.getString(10));
                dm.setUpdatedAt(cursor.getString(11));
                dm.setMessageUri(Uri.parse(cursor.getString(12)));

                if (dm.getThreadID() != -1) {
                    dList.add(dm);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return dList;
    }

    /**
     * dmID is a long concatenated into the statement; deleting an id that does not exist changes
     * nothing.
     */
    public void removeSentDisappearingMessage(long dmID) {
        String sql = "DELETE FROM disappearing_messages WHERE dmID = " + dmID;
        database(context).execSQL(sql);
    }

    /**
     * emID is the primary key, so the loop fills the object from at most one row; a miss returns
     * an empty CExplodeMessage.
     */
    public CExplodeMessage getExplodeMessage(long emID) {
        CExplodeMessage dm = new CExplodeMessage();
        String sql = "SELECT * FROM explode_messages WHERE emID = ? ";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(emID)});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                dm.setEmID(cursor.getLong(0));
                dm.setContent(cursor.getString(1));
                dm.setDelay(cursor.getString(2));
                dm.setDelayMillis(cursor.getLong(3));
                dm.setDataMessage(cursor.getInt(4) == 1 ? true : false);
                dm.setType(cursor.getInt(5));
                dm.setRecipientNumber(cursor.getString(6));
                dm.setCreatedBy(cursor.getInt(7));
                dm.setChannelID(cursor.getLong(8));
                dm.setThreadID(cursor.getLong(9));
                dm.setCreatedAt(cursor.getString(10));
                dm.setUpdatedAt(cursor.getString(11));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return dm;
    }

    public void removeSentExplodeMessage(long emID) {
        String sql = "DELETE FROM explode_messages WHERE emID = " + emID;
        database(context).execSQL(sql);
    }

    /**
     * Upserts by imageID. The insert leaves pathLocal at its empty default and only an update
     * writes it, together with name, paths, owner and updatedAt; channelID and createdAt keep
     * their first values. As imageID is the rowid, the insert returns the supplied id, e.g. 77 for
     * an image with id 77.
     */
    public long addImage(CImage image) {
        long imageID = image.getImageID();
        String sql = "SELECT * FROM images WHERE imageID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(image.getImageID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("imageID", image.getImageID());
            cv.put("name", image.getName());
            cv.put("pathSmall", image.getPathSmall());
            cv.put("pathLarge", image.getPathLarge());
            cv.put("userID", image.getUserID());
            cv.put("channelID", image.getChannelID());
            cv.put("createdAt", image.getCreatedAt());
            cv.put("updatedAt", image.getUpdatedAt());

            imageID = database(context).insertOrThrow("images", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("name", image.getName());
            cv.put("pathSmall", image.getPathSmall());
            cv.put("pathLarge", image.getPathLarge());
            cv.put("pathLocal", image.getPathLocal());
            cv.put("userID", image.getUserID());
            cv.put("updatedAt", image.getUpdatedAt());

            database(context).update("images", cv, "imageID = " + image.getImageID(), null);
        }
        cursor.close();
        return imageID;
    }

    /**
     * Maps columns 0 to 8 by position in the onCreate order of images; a miss returns an empty
     * CImage.
     */
    public CImage getImageFromImageID(long imageID) {
        CImage image = new CImage();

        String sql = "SELECT * FROM images WHERE imageID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(imageID)});

        if (cursor.moveToFirst()) {
            image.setImageID(cursor.getLong(0));
            image.setName(cursor.getString(1));
            image.setPathSmall(cursor.getString(2));
            image.setPathLarge(cursor.getString(3));
            image.setPathLocal(cursor.getString(4));
            image.setUserID(cursor.getInt(5));
            image.setChannelID(cursor.getLong(6));
            image.setCreatedAt(cursor.getString(7));
            image.setUpdatedAt(cursor.getString(8));
        }
        cursor.close();
        return image;
    }

    /**
     * Sets only the local file path, leaving the remote paths as stored.
     */
    public void updateImageLocalPath(long imageID, String localPath) {
        ContentValues cv = new ContentValues();
        cv.put("pathLocal", localPath);
        database(context).update("images", cv, "imageID=" + imageID, null);
    }

    /**
     * Returns column 4, pathLocal, or an empty string when no row exists.
     */
    public String getImageLocalPath(long imageID) {
        String path = "";
        String sql = "SELECT * FROM images WHERE imageID = " + imageID;
        Cursor cursor = database(context).rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            path = cursor.getString(4);
        }
        cursor.close();
        return path;
    }

    /**
     * Upserts by fileID, which like imageID is the rowid, so the insert returns the supplied id;
     * an update changes path, pathLocal and updatedAt only.
     */
    public long addFile(CFile file) {
        long fileID = file.getFileID();
        String sql = "SELECT * FROM files WHERE fileID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(file.getFileID())});
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("fileID", file.getFileID());
            cv.put("name", file.getName());
            cv.put("path", file.getPath());
            cv.put("userID", file.getUserID());
            cv.put("channelID", file.getChannelID());
            cv.put("createdAt", file.getCreatedAt());
            cv.put("updatedAt", file.getUpdatedAt());

            fileID = database(context).insertOrThrow("files", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("path", file.getPath());
            cv.put("pathLocal", file.getPathLocal());
            cv.put("updatedAt", file.getUpdatedAt());

            database(context).update("files", cv, "fileID = " + file.getFileID(), null);
        }
        cursor.close();
        return fileID;
    }

    /**
     * Upserts by cmID and returns the new row id after an insert or the object's own cmID after an
     * update; an update changes content, delay, updatedAt and the serialized parts.
     */
    public long addOrUpdateConfirmMessage(CConfirmedMessage cm) {
        long cmID = cm.getCmID();
        String sql = "SELECT * FROM confirm_messages WHERE cmID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(cm.getCmID())});

        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("mID", cm.getmID());
            cv.put("content", cm.getContent());
            cv.put("delay", cm.getDelay());
            cv.put("recipientNumber", cm.getRecipientNumber());
            cv.put("createdBy", cm.getCreatedBy());
            cv.put("channelID", cm.getChannelID());
            cv.put("threadID", cm.getThreadID());
            cv.put("createdAt", cm.getCreatedAt());
            cv.put("updatedAt", cm.getUpdatedAt());
            cv.put("localMessageId", cm.getLocalMessageId());

            String json = new Gson().toJson(cm.getParts(), ArrayList.class);
            cv.put("messageParts", json.getBytes());

            cmID = database(context).insertOrThrow("confirm_messages", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("content", cm.getContent());
            cv.put("delay", cm.getDelay());
            cv.put("updatedAt", cm.getCreatedAt());
            cv.put("messageParts", new Gson().toJson(cm.getParts(), ArrayList.class).getBytes());

            database(context).update("confirm_messages", cv, "cmID = " +
                    cm.getCmID(), null);
        }
        cursor.close();
        return cmID;
    }

    /**
     * Maps columns 0 to 11 by position in the onCreate order of confirm_messages and decodes the
     * parts blob; a miss returns an empty CConfirmedMessage.
     */
    public CConfirmedMessage getConfirmedMessage(long cmID) {
        CConfirmedMessage cm = new CConfirmedMessage();
        String sql = "SELECT * FROM confirm_messages WHERE cmID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(cmID)});

        if (cursor.moveToFirst()) {
            cm.setCmID(cursor.getLong(0));
            cm.setmID(cursor.getLong(1));
            cm.setContent(cursor.getString(2));
            cm.setDelay(cursor.getString(3));
            cm.setRecipientNumber(cursor.getString(4));
            cm.setCreatedBy(cursor.getInt(5));
            cm.setChannelID(cursor.getLong(6));
            cm.setThreadID(cursor.getLong(7));
            cm.setCreatedAt(cursor.getString(8));
            cm.setUpdatedAt(cursor.getString(9));
            cm.setLocalMessageId(cursor.getLong(10));
            byte[] data = cursor.getBlob(11);
            String mpString = new String(data);
            Type mpType = new TypeToken<ArrayList<Parts>>() {
            }.getType();
            ArrayList<Parts> mpObject = new Gson().fromJson(mpString, mpType);

            cm.setMessageParts(mpObject);
        }
        cursor.close();
        return cm;
    }

    /**
     * Same mapping, selected by the messages mID it refers to; a NULL parts blob leaves the parts
     * unset instead of being decoded.
     */
    public CConfirmedMessage getConfirmedMessageWithMID(long msgID) {
        CConfirmedMessage cm = new CConfirmedMessage();
        String sql = "SELECT * FROM confirm_messages WHERE mID = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(msgID)});

        if (cursor.moveToFirst()) {
            cm.setCmID(cursor.getLong(0));
            cm.setmID(cursor.getLong(1));
            cm.setContent(cursor.getString(2));
            cm.setDelay(cursor.getString(3));
            cm.setRecipientNumber(cursor.getString(4));
            cm.setCreatedBy(cursor.getInt(5));
            cm.setChannelID(cursor.getLong(6));
            cm.setThreadID(cursor.getLong(7));
            cm.setCreatedAt(cursor.getString(8));
            cm.setUpdatedAt(cursor.getString(9));
            cm.setLocalMessageId(cursor.getLong(10));
            byte[] data = cursor.getBlob(11);

            if (data != null) {
                String mpString = new String(data);
                Type mpType = new TypeToken<ArrayList<Parts>>() {
                }.getType();
                ArrayList<Parts> mpObject = new Gson().fromJson(mpString, mpType);

                cm.setMessageParts(mpObject);
            }
        }
        cursor.close();
        return cm;
    }

    public void removeConfirmedMessage(long cmID) {
        String sql = "DELETE FROM confirm_messages WHERE cmID = " + cmID;
        database(context).execSQL(sql);
    }

    /**
     * Deletes every confirmation row for that message. On any exception it reports to Crashlytics,
     * resets the shared connection and runs the delete once more, letting a second failure reach
     * the caller.
     */
    public void removeConfirmedMessageWithMID(long msgID) {
        String sql = "DELETE FROM confirm_messages WHERE mID = " + msgID;

        try {
            database(context).execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);

            database(context).execSQL(sql);
        }
    }

    /**
     * An id of -1 always inserts a new row. Any other id is looked up: when found, that row is
     * updated in place; when not found, a row is inserted, but id is not among the values on that
     * path, so the row receives a new autoincrement id.
     */
    public void insertNotification(MeiNotification meiNotification) {
        ContentValues cv = new ContentValues();
        cv.put("title", meiNotification.getTitle());
        cv.put("body", meiNotification.getBody());
        cv.put("data", meiNotification.getData());
        cv.put("type", meiNotification.getType());
        cv.put("read", meiNotification.isRead());
        cv.put("timestamp", meiNotification.getTimestamp());
        cv.put("specific_user", meiNotification.isSpecificUser());
        cv.put("expiry", meiNotification.getExpiry());
        cv.put("user_response", meiNotification.getResponse());
        cv.put("priority_level", meiNotification.getPriorityLevel());
        cv.put("contact", meiNotification.getContact());

        if (meiNotification.getId() != -1L) {
            String sql = "SELECT * FROM mei_notifications WHERE id = ?";
            Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(meiNotification.getId())});

            if (!cursor.moveToFirst()) {
                database(context).insertOrThrow("mei_notifications", null, cv);
            } else {
                cv.put("id", meiNotification.getId());
                database(context).update("mei_notifications", cv, "id = " + meiNotification.getId(), null);
                cursor.close();
            }
        } else {
            database(context).insertOrThrow("mei_notifications", null, cv);
        }
    }

    /**
     * Deletes by the notification's id; an id with no row changes nothing.
     */
    public void removeNotification(MeiNotification meiNotification) {
        database(context).delete("mei_notifications", "id = " + meiNotification.getId(), null);
    }

    /**
     * Returns every row with read 0, all columns read by name, in the order the table returns
     * them; booleans come back as true only for a stored 1.
     */
    public List<MeiNotification> getUnreadNotifications() {
        List<MeiNotification> result = new ArrayList<>();
        String query = "Select * from mei_notifications WHERE read =  0";
        Cursor cursor = database(context).rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                MeiNotification meiNotification = new MeiNotification();
                meiNotification.setId(cursor.getLong(cursor.getColumnIndex("id")));
                meiNotification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                meiNotification.setBody(cursor.getString(cursor.getColumnIndex("body")));
                meiNotification.setData(cursor.getString(cursor.getColumnIndex("data")));
                meiNotification.setType(cursor.getInt(cursor.getColumnIndex("type")));
                meiNotification.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1 ? true : false);
                meiNotification.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                meiNotification.setSpecificUser(cursor.getInt(cursor.getColumnIndex("specific_user")) == 1 ? true : false);
                meiNotification.setExpiry(cursor.getLong(cursor.getColumnIndex("expiry")));
                meiNotification.setResponse(cursor.getString(cursor.getColumnIndex("user_response")));
                meiNotification.setPriorityLevel(cursor.getInt(cursor.getColumnIndex("priority_level")));
                meiNotification.setContact(cursor.getString(cursor.getColumnIndex("contact")));

                result.add(meiNotification);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the stored title or an empty string. Any exception triggers one reset and retry,
     * whose own exceptions reach the caller.
     */
    public String getThreadName(long threadID) {
        String threadName = "";
        try {
            String sql = "SELECT name FROM user_threads WHERE id = " + threadID + " LIMIT 1";
            Cursor cursor = database(context).rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        threadName = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);

            String sql = "SELECT name FROM user_threads WHERE id = " + threadID + " LIMIT 1";
            Cursor cursor = database(context).rawQuery(sql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        threadName = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return threadName;
    }

    /**
     * Upserts the title for the thread id; -1 is inserted directly under id -1 without a lookup.
     * When the preference marks the database as synced, the title is also passed to
     * DataSource.INSTANCE.updateConversationTitle.
     */
    public void setThreadName(long threadID, String name) {
        ContentValues cv = new ContentValues();

        cv.put("id", threadID);
        cv.put("name", name);

        if (threadID != -1) {
            String sql = "SELECT * FROM user_threads WHERE id = ?";
            Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(threadID)});
            try {
                if (!cursor.moveToFirst()) {
                    database(context).insertOrThrow("user_threads", null, cv);
                } else {
                    database(context).update("user_threads", cv, "id = " + threadID, null);
                }
            } finally {
                cursor.close();
            }
        } else {
            database(context).insertOrThrow("user_threads", null, cv);
        }

        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            DataSource.INSTANCE.updateConversationTitle(context, threadID, name);
        }
    }

    /**
     * Upserts only id and box: an existing row keeps its other columns, a new one takes their
     * defaults.
     */
    public void setThreadBox(long threadID, long box) {
        String sql = "SELECT id FROM user_threads WHERE id = ?";
        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(threadID)});
        try {
            ContentValues cv = new ContentValues();

            cv.put("id", threadID);
            cv.put("box", box);

            if (!cursor.moveToFirst()) {
                database(context).insertOrThrow("user_threads", null, cv);
            } else {
                database(context).update("user_threads", cv, "id = " + threadID, null);
            }
        } finally {
            cursor.close();
        }
    }

    public boolean canHideLabels() {
        // labels can only be hidden while at least two are visible
        Cursor c = database(context).rawQuery("SELECT id FROM thread_labels WHERE visible = 1 LIMIT 2", null);

        boolean b = false;
        if (c != null) {
            // The LIMIT keeps the count at 0, 1 or 2.
            b = c.getCount() > 1;
            c.close();
        }
        return b;
    }

    /**
     * Returns the notifications_enabled value that applies to a thread for the given time, or -1
     * when no rule applies. A rule applies only if its change time is later than the timestamp:
     * with a rule changed at 5000 ms and a timestamp of 4000 the stored flag is returned, with
     * 6000 the answer is -1.
     */
    public int getNotificationStatus(long threadId, long timestamp) {
        // Same pattern that setLabelNotifications writes; both use the device time zone, so parse
        // reads those values back to the same instant.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long ruleChanged = 0;

        // a rule set on one of the thread's labels takes precedence over its box
        Cursor cursor = database(context).rawQuery("SELECT l.noti_rule_changed, l.notifications_enabled FROM thread_labels l INNER JOIN labels_to_threads lt ON (l.id = lt.label_id) INNER JOIN user_threads t ON (lt.thread_id = t.id) WHERE t.id = "
                + threadId + " ORDER BY l.noti_rule_changed DESC", null);

        // SQLite sorts NULL below every value, so in DESC order the newest non-null change comes
        // first, and a NULL in the first row means none of the thread's labels has a rule. Once
        // the thread has any label row, the answer comes from labels alone; the box query below
        // only runs for threads with no label.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String dateString = cursor.getString(0);
                    if (dateString == null) {
                        return -1;
                    }

                    // An unparseable date leaves ruleChanged at 0, which for any non-negative
                    // timestamp falls into the -1 case.
                    try {
                        ruleChanged = sdf.parse(dateString).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (ruleChanged <= timestamp) {
                        return -1;
                    }

                    return cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }

        // The box rule is that of the thread_labels row whose box id equals the thread's box in
        // user_threads.
        Cursor boxCursor = database(context).rawQuery("SELECT l.noti_rule_changed, l.notifications_enabled FROM thread_labels l INNER JOIN user_threads t ON (l.box = t.box) WHERE t.id = "
                + threadId + " ORDER BY l.noti_rule_changed DESC LIMIT 1", null);

        if (boxCursor != null) {
            try {
                if (boxCursor.moveToFirst()) {
                    String dateString = boxCursor.getString(0);
                    if (dateString != null) {
                        try {
                            ruleChanged = sdf.parse(dateString).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (ruleChanged > timestamp) {
                            return boxCursor.getInt(1);
                        }
                    }
                }
            } finally {
                boxCursor.close();
            }
        }

        return -1;
    }

    /**
     * Stamps the change time with the current time, so getNotificationStatus applies the new rule
     * only to timestamps earlier than this moment.
     */
    public void setLabelNotifications(long labelID, boolean enabled) {
        ContentValues cv = new ContentValues();

        cv.put("notifications_enabled", enabled);
        cv.put("noti_rule_changed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

        database(context).update("thread_labels", cv, "id = " + labelID, null);
    }

    /**
     * Defaults to 1, enabled, when the label is missing or the query fails.
     */
    public int getLabelNotifications(long labelID) {
        try {
            Cursor cursor = database(context).rawQuery("SELECT notifications_enabled FROM thread_labels WHERE id = " + labelID, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * One conversation read from the provider: its id and whether it is a group or a single
     * unknown sender, which together decide the box number written to user_threads.
     */
    protected static class ThreadDetails {
        long threadId;
        boolean isGroup;
        boolean isUnknown;

        public ThreadDetails(long tID, boolean isGroup, boolean isUnknown) {
            this.threadId = tID;
            this.isGroup = isGroup;
            this.isUnknown = isUnknown;
        }
    }

    /**
     * Classifies a single conversation by limiting the provider query to its _id; the non-null
     * selection also makes the write keep the existing name and picture.
     */
    public void establishThread(long threadID) {
        establishThreads("_id = " + threadID, false);
    }

    /**
     * Classifies every conversation that has messages; force makes the write keep existing names
     * and pictures.
     */
    public void establishThreads() {
        establishThreads(null, true);
    }

    /**
     * Reads conversation ids and recipient lists from the platform's combined SMS/MMS conversation
     * provider, classifies each, and writes them into user_threads in batches, reporting progress
     * through MessagingApp.classifyTotal and classifyProgress. With neither force nor a selection
     * the flag keeps whatever value it already had.
     */
    private void establishThreads(String selection, boolean force) {
        // sort the phone's conversations into the single, group and unknown boxes

        if (force) {
            updatingExistingThreads = true;
        }

        if (selection != null) {
            updatingExistingThreads = true;
        }

        // Without a selection only conversations whose message_count is non-zero are read.
        String where = selection == null ? "message_count != 0" : selection;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessagingApp.application.getApplicationContext());

        List<ThreadDetails> threads = new ArrayList<>();

        try {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://mms-sms/conversations?simple=true"),
                    new String[]{"_id,recipient_ids"},
                    where,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        ContactList contacts = ContactList.getByIds(cursor.getString(1), true);

                        do {
                            ContactList threadContacts = ContactList.getByIds(cursor.getString(1), true);

                            // recipient_ids is a space-separated list of recipient ids, so any
                            // space marks a group: '12 34' splits into two parts, '12' into one.
                            boolean isGroup = cursor.getString(1).split(" ", 2).length > 1;

                            boolean isUnknown = false;

                            // Unknown applies only to a single-recipient thread whose contact
                            // reports existsInDatabase as false; groups are never marked unknown.
                            if (threadContacts.size() == 1) {
                                isUnknown = !threadContacts.get(0).existsInDatabase();

                                // Threads whose single contact's number starts with this prefix
                                // are recorded through PollFollowConversationHelper in the default
                                // shared preferences.
                                if (threadContacts.get(0).getNumber().startsWith("+859")) {
                                    PollFollowConversationHelper.setFollowConversation(prefs, cursor.getLong(0));
                                }
                            }

                            threads.add(new ThreadDetails(
                                    cursor.getLong(0),
                                    isGroup,
                                    isUnknown
                            ));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            // If the provider refuses the query with SecurityException, nothing is written and the
            // progress counters are left as they were.
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);

            return;
        }

        // Progress is reset before writing, so observers see 0 out of the new total.
        MessagingApp.classifyTotal = threads.size();
        MessagingApp.classifyProgress.set(0);

        try {
            // INSERT OR REPLACE deletes the old row and writes a new one, so every column not
            // listed falls back to its default. The two COALESCE subselects read the old name and
            // pic_uri first and carry them over, giving an empty name and a NULL picture when the
            // thread is new.
            if (updatingExistingThreads) {
                database(context).beginTransactionNonExclusive();

                try {
                    int x = 0;

                    for (ThreadDetails tD : threads) {
                        // Box number is 1 for a group, 2 for an unknown single sender and 0
                        // otherwise, matching the Groups, Unnamed and Chats rows seeded by
                        // insertBoxes.
                        database(context).execSQL(
                                "INSERT OR REPLACE INTO user_threads (id, box, name, pic_uri)" +
                                        " VALUES(" + tD.threadId + ", " + (tD.isGroup ? 1 : (tD.isUnknown ? 2 : 0)) + ", " +
                                        "COALESCE((SELECT name FROM user_threads" +
                                        " WHERE id = " + tD.threadId + "), '')" +
                                        ", COALESCE((SELECT pic_uri FROM user_threads" +
                                        " WHERE id = " + tD.threadId + "), null)" +
                                        ")"
                        );
                        MessagingApp.classifyProgress.incrementAndGet();

                        x++;
                        // Every 50 rows the transaction is committed and a new one begun: with 120
                        // threads, commits happen after rows 50 and 100, and the last 20 are
                        // committed after the loop.
                        if (x % 50 == 0) {
                            database(context).setTransactionSuccessful();
                            database(context).endTransaction();
                            database(context).beginTransactionNonExclusive();
                        }
                    }
                    database(context).setTransactionSuccessful();
                } catch (SQLiteException sqe) {
                    // The failing batch was never marked successful, so endTransaction rolls back
                    // only the rows since the last commit; earlier batches stay written.
                    FirebaseCrashlytics.getInstance().recordException(sqe);
                } finally {
                    database(context).endTransaction();
                }

                // The flag is cleared whether or not the loop finished.
                updatingExistingThreads = false;
            } else {
                database(context).beginTransactionNonExclusive();

                try {
                    int x = 0;

                    for (ThreadDetails tD : threads) {
                        // Only id and box are written; since REPLACE rewrites the whole row, name
                        // and pic_uri go back to their defaults in this form.
                        database(context).execSQL(
                                "INSERT OR REPLACE INTO user_threads (id, box)" +
                                        " VALUES(" + tD.threadId + ", " + (tD.isGroup ? 1 : (tD.isUnknown ? 2 : 0)) + ")"
                        );
                        MessagingApp.classifyProgress.incrementAndGet();

                        x++;
                        if (x % 50 == 0) {
                            database(context).setTransactionSuccessful();
                            database(context).endTransaction();
                            database(context).beginTransactionNonExclusive();
                        }
                    }
                    database(context).setTransactionSuccessful();
                } catch (SQLiteException sqe) {
                    FirebaseCrashlytics.getInstance().recordException(sqe);
                } finally {
                    database(context).endTransaction();
                }
            }
        } catch (SQLiteException sqe) {
            FirebaseCrashlytics.getInstance().recordException(sqe);
        }
    }

    /**
     * Changes visibility only for an existing label and ignores an unknown id; the id is written
     * back unchanged alongside.
     */
    public void setLabelVisibility(long labelID, boolean visible) {
        ContentValues cv = new ContentValues();

        cv.put("id", labelID);
        cv.put("visible", visible);

        Cursor cursor = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", new String[]{String.valueOf(labelID)});

        if (cursor.moveToFirst()) {
            cursor.close();
            database(context).update("thread_labels", cv, "id = " + labelID, null);
        } else {
            cursor.close();
        }
    }

    /**
     * Deletes the label row and then every link to it, so no thread keeps a link to a label id
     * that no longer exists.
     */
    public void removeLabel(Label label) {
        database(context).delete("thread_labels", "id = " + label.getLabelId(), null);
        database(context).delete("labels_to_threads", "label_id = " + label.getLabelId(), null);
    }

    /**
     * Unlinks one label from one thread; the label row itself stays.
     */
    public void removeLabel(long threadID, Label label) {
        database(context).delete("labels_to_threads", "label_id = " + label.getLabelId() + " AND thread_id = " + threadID, null);
    }

    public void removeLabel(long threadID, long labelID) {
        database(context).delete("labels_to_threads", "label_id = " + labelID + " AND thread_id = " + threadID, null);
    }

    /**
     * True when the pair is currently linked; false also when the cursor is null.
     */
    public boolean labelThreadStatus(long threadID, long labelID) {
        Cursor c = database(context).rawQuery("SELECT label_id FROM labels_to_threads WHERE label_id = " + labelID + " AND thread_id = " + threadID, null);

        if (c != null) {
            boolean b = c.moveToFirst();
            c.close();
            return b;
        }
        return false;
    }

    /**
     * Renames only an existing label; an unknown id is ignored.
     */
    public void renameLabel(Label lbl, String name) {
        ContentValues cv = new ContentValues();

        cv.put("name", name);

        Cursor cursor = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", new String[]{String.valueOf(lbl.getLabelId())});

        if (cursor.moveToFirst()) {
            cursor.close();
            database(context).update("thread_labels", cv, "id = " + lbl.getLabelId(), null);
        } else {
            cursor.close();
        }
    }

    public void hideLabel(Label lbl) {
        hideLabel(lbl.getLabelId());
    }

    /**
     * Sets visible to 0 for an existing label; an unknown id is ignored.
     */
    public void hideLabel(long labelID) {
        ContentValues cv = new ContentValues();

        cv.put("visible", 0);

        Cursor cursor = database(context).rawQuery("SELECT id FROM thread_labels WHERE id = ?", new String[]{String.valueOf(labelID)});

        if (cursor.moveToFirst()) {
            cursor.close();

            database(context).update("thread_labels", cv, "id = " + labelID, null);
        } else {
            cursor.close();
        }
    }

    /**
     * Returns the stored picture uri text, or an empty string when the thread has no row or no
     * picture.
     */
    public String getImageFromThreadId(long threadID) {
        Cursor cursor = database(context).rawQuery("SELECT pic_uri FROM user_threads WHERE id = " + threadID + " AND pic_uri IS NOT NULL LIMIT 1", null);

        String path = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return path;
    }

    public void setGroupImage(long threadID, String path) {
        ContentValues cv = new ContentValues();

        cv.put("id", threadID);
        cv.put("pic_uri", path);

        Cursor cursor = database(context).rawQuery("SELECT id FROM user_threads WHERE id = " + threadID, null);

        boolean exists;
        try {
            exists = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        // the thread row must exist before its image can be set
        if (!exists) {
            // establishThread creates the row from the provider; if the provider has no
            // conversation with that id, the update below matches nothing.
            establishThread(threadID);
        }

        database(context).update("user_threads", cv, "id = " + threadID, null);
    }

    public long addLabel(Label lbl) {
        // an existing custom label with the same name is reused
        Cursor cursor = database(context).rawQuery("SELECT * FROM thread_labels WHERE tag_key IS NULL AND tag_val IS NULL AND name = ?",
                new String[]{lbl.getName()});

        // Reusing writes the same name back and keeps the stored visibility before returning the
        // existing id, so two calls with one name give one row.
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();

            cv.put("name", lbl.getName());
            cv.put("visible", cursor.getInt(cursor.getColumnIndex("visible")) == 1 ? true : false);

            int labelID = cursor.getInt(cursor.getColumnIndex("id"));

            database(context).update("thread_labels", cv, "id = ?", new String[]{String.valueOf(labelID)});

            cursor.close();

            return labelID;
        }

        ContentValues cv = new ContentValues();

        // A new label goes one past the highest position, e.g. 10 when the highest is 9; visible
        // takes its default of 1.
        Cursor posCursor = database(context).rawQuery("SELECT MAX(position) FROM thread_labels", null);

        if (posCursor != null) {
            if (posCursor.moveToFirst()) {
                cv.put("position", posCursor.getLong(0) + 1);
            }
        }

        if (posCursor != null) {
            posCursor.close();
        }

        // A caller-supplied id is kept; under the ignore policy an insert that meets an existing
        // id is skipped.
        if (lbl.getLabelId() != -1) {
            cv.put("id", lbl.getLabelId());
        }

        cv.put("name", lbl.getName());

        return database(context).insertWithOnConflict("thread_labels", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void labelThread(long threadID, Label lbl) {
        labelThread(threadID, lbl.getLabelId());
    }

    /**
     * Links a label to a thread once: an existing pair only gets date_edited set to now, a new
     * pair gets date_created. Times are formatted in the device time zone with the pattern the
     * readers parse.
     */
    public void labelThread(long threadID, long labelID) {
        Cursor cursor = database(context).rawQuery("SELECT * FROM labels_to_threads WHERE label_id = ? AND thread_id = ?",
                new String[]{String.valueOf(labelID), String.valueOf(threadID)});

        if (cursor != null && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("date_edited", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

            database(context).update("labels_to_threads", cv, "label_id = ? AND thread_id = ?",
                    new String[]{String.valueOf(labelID), String.valueOf(threadID)});

        } else {
            ContentValues cv = new ContentValues();
            cv.put("label_id", labelID);
            cv.put("thread_id", threadID);
            cv.put("date_created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

            database(context).insert("labels_to_threads", null, cv);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Records on an existing link when the tagged event happened (date_event, from the given
     * milliseconds) and when it was edited (now); an unlinked pair is left unchanged.
     */
    public void timeStampLabelThread(long threadID, long labelID, long timestamp) {
        ContentValues cv = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        cv.put("date_edited", sdf.format(new Date(System.currentTimeMillis())));
        cv.put("date_event", sdf.format(new Date(timestamp)));
        database(context).update("labels_to_threads", cv, "label_id = " + labelID + " AND thread_id = " + threadID, null);
    }

    /**
     * Positions are not compacted: moving a label from 2 to 5 shifts the labels at 5 and above up
     * by one and leaves 2 empty, while moving the label at 5 to 4 turns 4 into 5 and puts it at 4.
     * Both steps run in one transaction, so a failure in either leaves every position as it was.
     */
    public void moveLabel(int newPosition, long lblID) {
        database(context).beginTransactionNonExclusive();

        try {
            ContentValues cv = new ContentValues();
            cv.put("position", newPosition);

            // first, shift the labels at or after the new position down by one
            database(context).execSQL("UPDATE thread_labels SET position = position + 1" +
                    " WHERE position >= " + newPosition + " AND id != " + lblID
            );

            // then move the label into the freed position
            database(context).update("thread_labels", cv, "id = " + lblID, null);

            database(context).setTransactionSuccessful();
        } finally {
            database(context).endTransaction();
        }
    }

    /**
     * Builds a comma-separated list of thread ids. With labels, it lists threads carrying any of
     * the given labels, narrowed to the box when one is given; with only a box, every thread in
     * it. Returns null when neither filter is active or the database cannot be opened, and an
     * empty string when nothing matches.
     */
    public String getFilteredThreadList(Long[] labelIDs, long boxID) {
        // Labels count as a filter only if the first entry is not -1; later -1 entries are
        // skipped.
        boolean usingLabels = labelIDs != null &&
                labelIDs.length != 0 &&
                labelIDs[0] != -1;

        boolean usingBoxes = boxID != -1;

        if (!usingLabels && !usingBoxes) {
            return null;
        }

        try {
            Cursor c = null;

            if (usingLabels) {
                StringBuilder builder = new StringBuilder();

                for (long l : labelIDs)
                    if (l != -1)
                        builder.append(l).append(", ");

                // The trailing comma and space are cut off, so ids 3 and 7 give the text '3, 7'.
                String inIDs = builder.substring(0, builder.length() - 2);

                if (usingBoxes) {
                    String subSelect = "SELECT id FROM user_threads WHERE box = " + boxID;

                    c = database(context).rawQuery("SELECT thread_id FROM labels_to_threads WHERE label_id IN (" + inIDs +
                                    ") AND thread_id IN (" + subSelect + ")"
                            , null);
                } else {
                    c = database(context).rawQuery("SELECT thread_id FROM labels_to_threads WHERE label_id IN (" + inIDs + ")"
                            , null);
                }
            } else {
                c = database(context).rawQuery("SELECT id FROM user_threads WHERE box = " + boxID
                        , null);
            }

            if (c == null) {
                return null;
            }

            StringBuilder builder = new StringBuilder();

            if (c.moveToFirst()) {
                do {
                    // Thread ids come out in the same joined form, e.g. '12, 15'; as there is no
                    // DISTINCT, a thread carrying two of the labels appears twice.
                    builder.append(c.getString(0)).append(", ");
                } while (c.moveToNext());

                c.close();
                return builder.substring(0, builder.length() - 2);
            }

            c.close();
            return "";
        } catch (SQLiteCantOpenDatabaseException sqcde) {
            sqcde.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(sqcde);

            return null;
        }
    }

    /**
     * Same selection as getFilteredThreadList, returned as an array sized to the row count and
     * filled by cursor position; no matches give an empty array, and no active filter gives null.
     */
    public Long[] getFilteredThreadArray(Long[] labelIDs, long boxID) {
        boolean usingLabels = labelIDs != null &&
                labelIDs.length != 0 &&
                labelIDs[0] != -1;
        boolean usingBoxes = boxID != -1;

        if (!usingLabels && !usingBoxes) {
            return null;
        }

        Cursor c = null;

        if (usingLabels) {
            StringBuilder builder = new StringBuilder();

            for (long l : labelIDs)
                if (l != -1)
                    builder.append(l).append(", ");

            String inIDs = builder.substring(0, builder.length() - 2);

            if (usingBoxes) {
                String subSelect = "SELECT id FROM user_threads WHERE box = " + boxID;

                c = database(context).rawQuery("SELECT thread_id FROM labels_to_threads WHERE label_id IN (" + inIDs +
                                ") AND thread_id IN (" + subSelect + ")"
                        , null);
            } else {
                c = database(context).rawQuery("SELECT thread_id FROM labels_to_threads WHERE label_id IN (" + inIDs + ")"
                        , null);
            }
        } else
            c = database(context).rawQuery("SELECT id FROM user_threads WHERE box = " + boxID
                    , null);

        if (c == null)
            return null;

        Long[] threadIDs = new Long[c.getCount()];

        if (c.moveToFirst()) {
            do {
                threadIDs[c.getPosition()] = c.getLong(0);
            } while (c.moveToNext());

            c.close();
            return threadIDs;
        }

        return threadIDs;
    }

    /**
     * Visible labels only, with boxes and key tags included.
     */
    public Label[] getLabelIDs() {
        return getLabelIDs(true);
    }

    /**
     * hideBoxTags and hideKeyTags default to false.
     */
    public Label[] getLabelIDs(boolean hideInvisibles) {
        return getLabelIDs(hideInvisibles, false, false);
    }

    public Label[] getLabelIDs(boolean hideInvisibles, boolean hideBoxTags) {
        return getLabelIDs(hideInvisibles, hideBoxTags, false);
    }

    /**
     * Returns labels as Label objects filtered by the flags and sorted for display. Any exception
     * prints, resets the shared connection and runs the same query once more, whose failure
     * reaches the caller.
     */
    public Label[] getLabelIDs(boolean hideInvisibles, boolean hideBoxTags, boolean hideKeyTags) {
        // Rows whose box is Label.BOX_BLOCKED or Label.BOX_MENU get 0 and, with DESC, sort after
        // all others; within each group, position ascending.
        String position = "CASE WHEN box = " + Label.BOX_BLOCKED + " OR box = " + Label.BOX_MENU + " THEN 0 ELSE 1 END DESC, position ASC";

        String sql = "SELECT  id, name, position, visible, box, tag_key  FROM thread_labels WHERE ";

        boolean hasCondition = false;

        // Conditions are joined with AND as they are added: with hideInvisibles and hideBoxTags
        // set, the clause reads visible = 1 AND box IS NULL AND followed by the tag test.
        if (hideInvisibles) {
            sql += " visible = 1 ";

            hasCondition = true;
        }

        if (hideBoxTags) {
            if (hasCondition) {
                sql += " AND ";
            }

            sql += " box IS NULL ";
            hasCondition = true;
        }

        if (hasCondition) {
            sql += " AND ";
        }

        if (hideKeyTags) {
            sql += " tag_val IS NULL ";
        } else {
            // Boxes and custom labels have no tag_val and always pass; a tag passes only when
            // linked to at least one thread other than the user's own -10.
            sql += " (tag_val IS NULL OR id IN (SELECT label_id FROM labels_to_threads WHERE thread_id != -10)) ";
        }

        sql += " ORDER BY " + position;

        try {
            Cursor cursor = database(context).rawQuery(sql, null);

            Label[] labels;

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    labels = new Label[cursor.getCount()];
                    do {
                        // Label takes id, name, position, visible as a boolean, the box id with -1
                        // for NULL, and whether tag_key is set.
                        labels[cursor.getPosition()] = new Label(
                                cursor.getLong(0),
                                cursor.getString(1),
                                cursor.getInt(2),
                                cursor.getInt(3) == 1,
                                cursor.isNull(4) ? -1 : cursor.getLong(4),
                                !cursor.isNull(5)
                        );
                    } while (cursor.moveToNext());
                } else
                    labels = new Label[0];
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return labels;
        } catch (Exception e) {
            e.printStackTrace();

            ensureActionable(context);

            Cursor cursor = database(context).rawQuery(sql, null);

            Label[] labels;

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    labels = new Label[cursor.getCount()];
                    do {
                        labels[cursor.getPosition()] = new Label(
                                cursor.getLong(0),
                                cursor.getString(1),
                                cursor.getInt(2),
                                cursor.getInt(3) == 1,
                                cursor.isNull(4) ? -1 : cursor.getLong(4),
                                !cursor.isNull(5)
                        );
                    } while (cursor.moveToNext());
                } else
                    labels = new Label[0];
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return labels;
        }
    }

    /**
     * Returns labels filtered like getLabelIDs, each paired with whether the given thread carries
     * it; rows come in table order, as there is no ORDER BY.
     */
    public List<Pair<Label, Boolean>> getLabelsForThread(long threadId, boolean hideInvisibles, boolean hideBoxTags, boolean hideKeyTags) {
        // extra column: whether the label is applied to the thread
        String selectedCount = ", (SELECT COUNT(label_id) FROM labels_to_threads WHERE thread_id = " + threadId +
                " AND label_id = thread_labels.id LIMIT 1)";

        String tagFilter;

        if (hideKeyTags) {
            tagFilter = " AND tag_val IS NULL";
        } else {
            tagFilter = " AND (tag_val IS NULL OR id IN (SELECT label_id FROM labels_to_threads WHERE thread_id != -10))";
        }

        String sql;

        if (hideInvisibles) {
            sql = "SELECT  id, name, position, visible, box, tag_key " + selectedCount + " FROM thread_labels WHERE visible = 1" +
                    (hideBoxTags ? " AND box IS NULL" + tagFilter : tagFilter);
        } else {
            // substring(4) strips the leading ' AND' so the filter can open a WHERE clause: ' AND
            // tag_val IS NULL' becomes ' tag_val IS NULL'.
            sql = "SELECT  id, name, position, visible, box, tag_key " + selectedCount + " FROM thread_labels" +
                    (hideBoxTags ? " WHERE box IS NULL" + tagFilter : " WHERE " + tagFilter.substring(4));
        }

        Cursor cursor = database(context).rawQuery(sql, null);

        List<Pair<Label, Boolean>> labels;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                labels = new ArrayList<>();
                do {
                    // Column 6 is the link count for this thread and label, so any value of 1 or
                    // more means linked.
                    labels.add(new Pair<>(new Label(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            cursor.getInt(3) == 1,
                            cursor.isNull(4) ? -1 : cursor.getLong(4),
                            !cursor.isNull(5)
                    ), cursor.getInt(6) >= 1));
                } while (cursor.moveToNext());
            } else
                labels = new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return labels;
    }

    /**
     * Returns the tag row for an exact key and value, or null; the third rawQuery argument is a
     * CancellationSignal and is passed as null.
     */
    public Label getTag(String key, String val) {
        String sql = "SELECT  id, name, position, visible, box, tag_key  FROM thread_labels WHERE tag_key NOT NULL AND tag_key = ? AND tag_val = ? LIMIT 1";

        Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(key), String.valueOf(val)}, null);

        try {
            if (cursor.moveToFirst()) {
                return new Label(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3) == 1,
                        cursor.isNull(4) ? -1 : cursor.getLong(4),
                        !cursor.isNull(5)
                );
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Lists the tags shown for an address: an age tag first when one is stored, then every non-box
     * label linked to the thread. An address with no thread, per Utils.getThreadId returning -1,
     * gives an empty list. Errors in the label query are printed and keep the age tag; any other
     * exception causes one reset and retry of the whole lookup.
     */
    public List<Tag> getTags(String address) {
        try {
            List<Tag> tags = new ArrayList<>();
            long threadID;
            // the user's own tags are kept under thread id -10
            if (address.equalsIgnoreCase(TagDataHandler.userPhone)) {
                threadID = -10;
            } else {
                threadID = Utils.getThreadId(context, address);
            }
            if (threadID != -1) {
                // Age lives in contact_age rather than thread_labels, so it is added as a
                // synthetic tag with key age and label id -1.
                int age = getAge(address);
                if (age > -1) {
                    tags.add(new Tag(
                            "Age " + age,
                            "age",
                            String.valueOf(age),
                            threadID,
                            -1,
                            address
                    ));
                }
                try {
                    String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels WHERE box IS NULL AND id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = "
                            + threadID + ")";
                    Cursor cursor = database(context).rawQuery(sql, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String name = cursor.getString(0);
                                String key = cursor.getString(1);
                                String val = cursor.getString(2);
                                int labelId = cursor.getInt(3);
                                tags.add(new Tag(
                                        name,
                                        key,
                                        val,
                                        threadID,
                                        labelId,
                                        address
                                ));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return tags;
        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);

            ensureActionable(context);
            List<Tag> tags = new ArrayList<>();
            long threadID;
            if (address.equalsIgnoreCase(TagDataHandler.userPhone)) {
                threadID = -10;
            } else {
                threadID = Utils.getThreadId(context, address);
            }
            if (threadID != -1) {
                int age = getAge(address);
                if (age > -1) {
                    tags.add(new Tag(
                            "Age " + age,
                            "age",
                            String.valueOf(age),
                            threadID,
                            -1,
                            address
                    ));
                }
                try {
                    String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels WHERE box IS NULL AND id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = "
                            + threadID + ")";
                    Cursor cursor = database(context).rawQuery(sql, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String name = cursor.getString(0);
                                String key = cursor.getString(1);
                                String val = cursor.getString(2);
                                int labelId = cursor.getInt(3);
                                tags.add(new Tag(
                                        name,
                                        key,
                                        val,
                                        threadID,
                                        labelId,
                                        address
                                ));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return tags;
        }
    }

    /**
     * Returns the label ids linked to the thread, or an empty list for thread -1. An
     * SQLiteException leads to one reset and retry; a failure on the retry is printed and the list
     * is returned as it stands.
     */
    public List<Long> getLabelIdsFromThread(long threadId) {
        List<Long> labelIds = new ArrayList<>();

        if (threadId != -1) {
            try {
                String sql = "SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId;

                Cursor cursor = database(context).rawQuery(sql, null, null);

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            labelIds.add((long) cursor.getInt(0));
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (SQLiteException sqe) {
                FirebaseCrashlytics.getInstance().recordException(sqe);

                ensureActionable(context);

                try {
                    String sql = "SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadId;

                    Cursor cursor = database(context).rawQuery(sql, null, null);

                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                labelIds.add((long) cursor.getInt(0));
                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return labelIds;
    }

    /**
     * Finds a tag linked to the contact's thread, by tag_key when byKey is set or by label name
     * otherwise, and returns it with timestampEvent from the date_event of its newest link (by
     * date_created) in milliseconds, or 0 when that is NULL or unparseable. Returns null when the
     * thread is unknown, no tag matches, or any exception occurs.
     */
    public Tag getTimestampTagsEvent(String contactNumber, String tagName, boolean byKey) {
        try {
            long threadID;
            if (contactNumber.equalsIgnoreCase(TagDataHandler.userPhone)) {
                threadID = -10;
            } else {
                threadID = Utils.getThreadId(context, contactNumber);
            }

            if (threadID != -1) {
                String sql = "SELECT name, tag_key, tag_val, id FROM thread_labels WHERE " +
                        (byKey ? "tag_key NOT NULL AND tag_key = ? " : "name NOT NULL AND name = ? ") +
                        " AND box IS NULL AND id IN (SELECT label_id FROM labels_to_threads WHERE thread_id = " + threadID +
                        ") LIMIT 1";

                Cursor cursor = database(context).rawQuery(sql, new String[]{String.valueOf(tagName)}, null);

                try {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        String key = cursor.getString(1);
                        String val = cursor.getString(2);
                        long labelId = cursor.getLong(3);

                        Tag tag = new Tag(
                                name,
                                key,
                                val,
                                threadID,
                                (int) labelId,
                                contactNumber
                        );

                        String sql1 = "SELECT label_id, date_event, date_created, date_edited FROM labels_to_threads WHERE thread_id = "
                                + threadID + " AND label_id = " + labelId + " ORDER BY date_created DESC LIMIT 1";

                        Cursor cursor1 = database(context).rawQuery(sql1, null, null);

                        try {
                            if (cursor1.moveToFirst()) {
                                cursor1.getLong(0);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                try {
                                    String dateString = cursor1.getString(1);
                                    if (dateString != null) {
                                        Date date = sdf.parse(dateString);
                                        tag.setTimestampEvent(date.getTime());
                                    } else {
                                        tag.setTimestampEvent(0);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    tag.setTimestampEvent(0);
                                }

                                return tag;
                            }
                        } finally {
                            cursor1.close();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns tag_val of a tag with this key linked to the number's thread, or an empty string
     * when the thread is unknown or carries no such tag. The subquery tests the link per candidate
     * row, and with several matching tags the first row returned wins.
     */
    public String getValueForKey(String key, String number) {
        long threadID;
        if (number.equals(TagDataHandler.userPhone)) {
            threadID = -10;
        } else {
            threadID = Utils.getThreadId(context, number);
        }

        if (threadID != -1) {
            Cursor cursor = database(context).rawQuery(
                    "SELECT tag_val FROM thread_labels WHERE tag_key IS NOT NULL AND tag_key = ? AND " + threadID + " IN (" +
                            "SELECT thread_id FROM labels_to_threads WHERE thread_id = " + threadID +
                            " AND label_id = thread_labels.id LIMIT 1)",
                    new String[]{String.valueOf(key)},
                    null);

            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }

            cursor.close();
        }

        return "";
    }

    /**
     * Formats the number with Utils.getFormattedPhoneNumber, maps the user's own phone to the key
     * -10, and returns the stored age; -1 for a null or empty number or when no row exists.
     */
    public int getAge(String number) {
        if (number == null || number.isEmpty()) return -1;
        number = Utils.getFormattedPhoneNumber(number, context);
        if (number.equals(TagDataHandler.userPhone)) number = String.valueOf(-10L);
        Cursor cursor = database(context).rawQuery("SELECT age FROM contact_age WHERE contact_number = ?", new String[]{number});

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return -1;
    }

    /**
     * Accepts only -1 or an age from 13 to 80: 12 and 81 are ignored, 13 and 80 are stored, and -1
     * stores -1, which getAge returns and getTags then leaves out. The user's own phone is stored
     * under -10, other numbers after formatting, so getAge finds them under the same key.
     */
    public void setAge(String number, int age) {
        if (number == null || number.isEmpty() || age != -1 && (age < 13 || age > 80)) return;
        number = number.equals(TagDataHandler.userPhone) ? String.valueOf(-10L) : Utils.getFormattedPhoneNumber(number, context);

        String[] whereArgs = new String[]{String.valueOf(number)};

        ContentValues lblIdentifier = new ContentValues();

        lblIdentifier.put("contact_number", number);
        lblIdentifier.put("age", age);

        Cursor cursor = database(context).rawQuery("SELECT contact_number FROM contact_age WHERE contact_number = ?", whereArgs);

        if (cursor.moveToFirst()) {
            cursor.close();
            database(context).update("contact_age", lblIdentifier, "contact_number = ?", whereArgs);
        } else {
            cursor.close();
            database(context).insert("contact_age", null, lblIdentifier);
        }
    }

    /**
     * Sets a key/value tag on a phone number's thread, keeping one value per key. Every linked tag
     * with the same key but a different value is unlinked first, then the tag for the new value is
     * linked. A thread tagged gender male given female loses male and gains female; given male
     * again, nothing is unlinked and labelThread only refreshes date_edited. The value redact
     * unlinks every tag with that key.
     */
    public void applyTag(String key, String val, String phoneNumber) {
        long threadID;
        if (phoneNumber.equals(TagDataHandler.userPhone)) {
            threadID = -10;
        } else {
            threadID = Utils.getThreadId(context, phoneNumber);
        }

        if (threadID != -1) {
            String extraStep = "";
            String[] args = new String[]{String.valueOf(key)};

            // The comparison ignores case, so REDACT behaves the same as redact.
            if (!val.equalsIgnoreCase("redact")) {
                extraStep = " AND tag_val != ? ";
                args = new String[]{String.valueOf(key), val};
            }

            Cursor c = database(context).rawQuery("SELECT id FROM thread_labels WHERE tag_key = ? " + extraStep +
                    " AND " + threadID + " IN " +
                    "(SELECT thread_id FROM labels_to_threads WHERE label_id = thread_labels.id)", args);

            if (c != null && c.moveToFirst()) {
                do {
                    removeLabel(threadID, c.getLong(0));
                } while (c.moveToNext());

                c.close();
            }

            // if we're redacting, we simply don't label
            if (!val.equalsIgnoreCase("redact"))
                addToTag(threadID, new Pair<>(key, val));
        }
    }

    /**
     * Links the tag row for the key and value to the thread; when no such row exists nothing
     * happens, so tags must already be seeded through insertBoxes or addTag. When the database is
     * marked synced, the thread's label ids are joined with commas, e.g. '4,9', or null when
     * empty, and passed to DataSource.INSTANCE.updateConversationLabels.
     */
    public void addToTag(long threadID, Pair<String, String> labelKeyValuePair) {
        Label tag = getTagForKeyValue(labelKeyValuePair);
        if (tag != null) {
            labelThread(threadID, tag);
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                List<Long> labelIds = getLabelIdsFromThread(threadID);
                String concatenatedLabelIds = null;
                if (!labelIds.isEmpty()) {
                    concatenatedLabelIds = TextUtils.join(",", labelIds);
                }
                DataSource.INSTANCE.updateConversationLabels(
                        MessagingApp.application.getApplicationContext(), threadID, concatenatedLabelIds);
            }
        }
    }

    /**
     * Applies each pair to the contact: age pairs go to setAge, all others to addToTag on the
     * number's thread. A non-numeric age ends the loop, so pairs after it are not applied. Unlike
     * applyTag, existing tags with the same key are not removed first.
     */
    public void giveContactTags(String number, List<Pair<String, String>> pairList) {
        for (Pair<String, String> keyValPair : pairList) {
            if (!keyValPair.first.equalsIgnoreCase("age")) {
                addToTag(Utils.getThreadId(context, number), keyValPair);
            } else {
                try {
                    setAge(number, Integer.valueOf(keyValPair.second));
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
    }

    /**
     * Same as giveContactTags for the user's own thread -10 and own phone.
     */
    public void giveUserTags(List<Pair<String, String>> pairList) {
        for (Pair<String, String> keyValPair : pairList) {
            if (!keyValPair.first.equalsIgnoreCase("age"))
                addToTag(-10, keyValPair);
            else {
                try {
                    setAge(TagDataHandler.userPhone, Integer.valueOf(keyValPair.second));
                } catch (NumberFormatException nfe) {
                    break;
                }
            }
        }
    }

    /**
     * Creates or reuses a custom label per name, hides it and links it to thread -10; returns the
     * number of names processed, duplicates included.
     */
    public int giveUserCustomTags(List<String> customPairList) {
        int count = 0;

        for (String customTagName : customPairList) {
            long tagID = addLabel(new Label(customTagName));
            hideLabel(tagID);
            labelThread(-10, tagID);
            count++;
        }

        return count;
    }

    /**
     * Same as giveUserCustomTags for the thread that Utils.getThreadId finds for the number.
     */
    public int giveContactCustomTags(String number, List<String> customPairList) {
        long threadID = Utils.getThreadId(context, number);
        int count = 0;

        for (String customTagName : customPairList) {
            long tagID = addLabel(new Label(customTagName));
            hideLabel(tagID);
            labelThread(threadID, tagID);
            count++;
        }

        return count;
    }

    /**
     * Returns null when the label does not exist or is not a tag.
     */
    public Pair<String, String> getTagForLabelId(long labelID) {
        SQLiteDatabase db = database(context);
        Cursor cursor = db.rawQuery(
                "SELECT tag_key, tag_val FROM thread_labels WHERE id = " + labelID + " AND tag_key IS NOT NULL LIMIT 1",
                null);
        Pair<String, String> labelKeyValuePair = null;
        if (cursor != null && cursor.moveToFirst()) {
            labelKeyValuePair = new Pair<>(cursor.getString(0), cursor.getString(1));
            cursor.close();
        }
        return labelKeyValuePair;
    }

    /**
     * Returns the first tag row with the exact key and value as a Label, or null when none exists.
     */
    private Label getTagForKeyValue(Pair<String, String> labelKeyValuePair) {
        Cursor tagCursor = database(context).rawQuery("SELECT  id, name, position, visible, box, tag_key  FROM thread_labels WHERE tag_key = ? AND tag_val = ? LIMIT 1",
                new String[]{String.valueOf(labelKeyValuePair.first), String.valueOf(labelKeyValuePair.second)}, null);

        if (tagCursor != null && tagCursor.moveToFirst()) {
            Label lbl = new Label(
                    tagCursor.getLong(0),
                    tagCursor.getString(1),
                    tagCursor.getInt(2),
                    tagCursor.getInt(3) == 1,
                    tagCursor.isNull(4) ? -1 : tagCursor.getLong(4),
                    !tagCursor.isNull(5)
            );

            tagCursor.close();

            return lbl;
        }

        return null;
    }

}
