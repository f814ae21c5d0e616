/*
 * Keeps SMS, MMS, parts, addresses, threads and canonical addresses in an in-memory SQLite
 * database and answers the three telephony authorities from it. Every resolver call first turns
 * its uri into a Target with target, which names a table or a subquery, a where clause and default
 * values for inserts; query, insert, update, delete, openFile and getType then act on that Target.
 * Every write that changes rows calls changed, which recomputes each thread's count, date,
 * snippet, read flag and error flag before telling observers. threadFor finds or creates the
 * thread for a set of recipients and serves both the threadID query and SMS inserts that carry no
 * thread.
 */
package com.zenrilor.testutil;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SMS/MMS store (authorities sms, mms, mms-sms) for tests, over an in-memory SQLite
 * db: content://sms[/inbox|sent|draft|outbox|failed|queued][/#], content://mms[/inbox|sent|drafts|
 * outbox|failed][/#], content://mms/part[/#] (part files readable and writable), content://mms/#/part,
 * content://mms/#/addr, content://mms-sms/conversations (the threads, with or without ?simple=true),
 * content://mms-sms/conversations/# (the thread's SMS and MMS), content://mms-sms/threadID
 * (Telephony.Threads.getOrCreateThreadId), content://mms-sms/canonical-address(es)[/#] and
 * content://mms-sms/search?pattern= (the SMS whose body holds the pattern).
 * A message stored without a thread gets its address's thread; threads keep their date, count,
 * snippet and read state. Call {@link #install()} in each test (Robolectric resets providers).
 */
public class TelephonyTestProvider extends ContentProvider {

    /**
     * A box name's index is the type stored for it: inbox 1, sent 2, draft 3, outbox 4, failed 5,
     * queued 6. The empty first entry maps a bare sms uri to 0, which sets no box filter.
     */
    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    /**
     * MMS msg_box uses the same scheme: inbox 1, sent 2, drafts 3, outbox 4, failed 5.
     */
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox", "failed"};

    private SQLiteDatabase db;

    /** Registers a fresh provider for sms, mms and mms-sms and returns it. */
    public static TelephonyTestProvider install() {
        // all three authorities, as the provider checks the authority of a file it opens (an MMS part written)
        TelephonyTestProvider provider = Robolectric.setupContentProvider(TelephonyTestProvider.class, "mms-sms;sms;mms");
        // Each authority is also registered by itself, so resolver calls on sms, mms or mms-sms
        // uris all reach this one instance and its database.
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal("mms", provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        // Each instance gets its own memory-only database, so each install starts empty.
        db = SQLiteDatabase.create(null);
        // type holds the box index from SMS_BOXES, and date is in milliseconds.
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0)");
        // pdu dates are in seconds; the conversation query and changed multiply them by 1000 to
        // compare them with SMS dates.
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
        // openFile fills _data with the path of the part's file.
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        // recipient_ids holds sorted canonical address ids joined by spaces, written by threadFor.
        // read defaults to 1, and changed recomputes it together with the count, date, snippet and
        // error.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    /** Where a uri points: its table, the rows it selects, and the values an insert into it implies. */
    private static final class Target {
        /**
         * Holds a table name, or for a single conversation a parenthesised subquery that query
         * reads as a table and writes refuse. It stays null when the uri matches no form.
         */
        String table;
        /**
         * When this is null, every row of the table is selected.
         */
        String where;
        /**
         * Columns the uri fixes, such as a box type or a part's message id. They go into an
         * inserted row before the caller's values, so the caller's values win.
         */
        final ContentValues defaults = new ContentValues();
    }

    private Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        // The last segment counts as a row id only when it is non-empty and all digits.
        boolean idLast = TextUtils.isDigitsOnly(last) && !last.isEmpty();
        Target t = new Target();
        if ("sms".equals(authority)) {
            t.table = "sms";
            int box = java.util.Arrays.asList(SMS_BOXES).indexOf(idLast && seg.size() == 1 ? "" : first);
            if (box > 0) {
                t.where = "type = " + box;
                t.defaults.put("type", box);
            }
            if (idLast) t.where = DatabaseUtils.concatenateWhere(t.where, "_id = " + last);
        } else if ("mms".equals(authority)) {
            if ("part".equals(first)) {
                t.table = "part";
                if (idLast) t.where = "_id = " + last;
            } else if (seg.size() == 2 && ("part".equals(last) || "addr".equals(last))) {
                t.table = last;
                String column = "part".equals(last) ? "mid" : "msg_id";
                t.where = column + " = " + first;
                t.defaults.put(column, Long.parseLong(first));
            } else {
                t.table = "pdu";
                int box = java.util.Arrays.asList(MMS_BOXES).indexOf(idLast && seg.size() == 1 ? "" : first);
                if (box > 0) {
                    t.where = "msg_box = " + box;
                    t.defaults.put("msg_box", box);
                }
                if (idLast) t.where = DatabaseUtils.concatenateWhere(t.where, "_id = " + last);
            }
        } else if ("conversations".equals(first)) {
            if (idLast) {
                // A single thread's messages: SMS and MMS rows joined with UNION ALL over matching
                // column lists, with NULL for columns one kind lacks. normalized_date multiplies
                // MMS seconds by 1000, so both kinds sort in milliseconds.
                t.table = "(SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, date_sent, read, seen,"
                        + " type, status, locked, error_code, sub_id, NULL AS sub, NULL AS sub_cs, NULL AS m_type,"
                        + " NULL AS msg_box, NULL AS d_rpt, NULL AS rr, NULL AS err_type, NULL AS st, NULL AS text_only,"
                        + " date AS normalized_date FROM sms WHERE thread_id = " + last
                        + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date_sent, read, seen, NULL, NULL,"
                        + " locked, NULL, sub_id, sub, sub_cs, m_type, msg_box, d_rpt, rr, NULL, st, text_only,"
                        + " date * 1000 FROM pdu WHERE thread_id = " + last + ")";
            } else {
                // Without a numeric last segment, a conversations uri lists the threads table
                // whatever its query parameters.
                t.table = "threads";
            }
        } else if ("search".equals(first)) {
            t.table = "sms";
            // The pattern is escaped and wrapped in %, so it matches anywhere in the body. A
            // missing pattern parameter is concatenated as the text null.
            t.where = "body LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("pattern") + "%");
        } else if (first.startsWith("canonical-address")) {
            t.table = "canonical_addresses";
            if (idLast) t.where = "_id = " + last;
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // target has no case for threadID, so it is answered first: one row in one _id column,
        // holding the thread for all recipient parameters.
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadFor(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Target t = target(uri);
        if (t.table == null) return null;
        // When the caller gives no order, sms, pdu and threads come newest first, and a
        // conversation subquery, which starts with '(', comes oldest first by normalized_date.
        if (sortOrder == null && !t.table.startsWith("(")) sortOrder = t.table.equals("sms") || t.table.equals("pdu")
                || t.table.equals("threads") ? "date DESC" : null;
        if (sortOrder == null && t.table.startsWith("(")) sortOrder = "normalized_date ASC";
        Cursor cursor = db.query(t.table, projection, DatabaseUtils.concatenateWhere(t.where, selection),
                selectionArgs, null, null, sortOrder);
        // The cursor watches the queried uri, which changed later notifies, so open cursors learn
        // of later writes to it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        // Unmatched uris and conversation subqueries cannot be inserted into.
        if (t.table == null || t.table.startsWith("(")) return null;
        ContentValues row = new ContentValues(t.defaults);
        if (values != null) row.putAll(values);
        if (t.table.equals("sms")) {
            // An SMS date defaults to now in milliseconds; an MMS date defaults to now in seconds.
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
            Long thread = row.getAsLong("thread_id");
            // A missing, zero or negative thread id is replaced by the thread of the message's one
            // address, which is created if needed.
            if (thread == null || thread <= 0) {
                List<String> address = new ArrayList<>();
                address.add(row.getAsString("address"));
                row.put("thread_id", threadFor(address));
            }
        } else if (t.table.equals("pdu") && !row.containsKey("date")) {
            row.put("date", System.currentTimeMillis() / 1000);
        }
        long id = db.insert(t.table, null, row);
        // db.insert returns -1 on failure, so a rejected row gives null and no notification.
        if (id < 0) return null;
        changed(uri);
        if (t.table.equals("part")) return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
        if (t.table.equals("addr")) return ContentUris.withAppendedId(uri, id);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Unmatched uris and conversation subqueries return 0 without touching the database.
        if (t.table == null || t.table.startsWith("(")) return 0;
        int count = db.update(t.table, values, DatabaseUtils.concatenateWhere(t.where, selection), selectionArgs);
        // Only a write that changed rows recomputes the threads and notifies.
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.table == null) return 0;
        int count;
        // Deleting a conversation removes its SMS and MMS rows by thread id, and the count is the
        // sum of both deletes.
        if (t.table.startsWith("(")) {
            String thread = "thread_id = " + uri.getLastPathSegment();
            count = db.delete("sms", DatabaseUtils.concatenateWhere(thread, selection), selectionArgs)
                    + db.delete("pdu", DatabaseUtils.concatenateWhere(thread, selection), selectionArgs);
        } else {
            count = db.delete(t.table, DatabaseUtils.concatenateWhere(t.where, selection), selectionArgs);
        }
        // After every delete, parts and addresses of removed MMS are dropped, and threads left
        // with no SMS or MMS are removed. The NOT NULL filters matter because NOT IN against a
        // list holding NULL matches no row.
        db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
        db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
        db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms WHERE thread_id NOT NULL"
                + " UNION SELECT thread_id FROM pdu WHERE thread_id NOT NULL)");
        if (count > 0) changed(uri);
        return count;
    }

    /** A part's file (content://mms/part/#), kept under the app's files and named in its _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!"part".equals(t.table) || t.where == null) throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getFilesDir(), "part-" + uri.getLastPathSegment());
        ContentValues data = new ContentValues();
        data.put("_data", file.getPath());
        db.update("part", data, t.where, null);
        // parseMode turns a mode string such as r or rw into the open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The types the real providers answer: an SMS or MMS row or table, or an MMS part's content type. */
    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        // A uri counts as an item when target added an _id condition, which only a numeric last
        // segment does.
        boolean item = t.where != null && t.where.contains("_id = ");
        if ("sms".equals(t.table)) return item ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
        if ("pdu".equals(t.table)) return item ? "vnd.android/mms" : "vnd.android-dir/mms";
        if ("part".equals(t.table) && item) {
            // A part item answers its stored content type, or null when no row has that id.
            try (Cursor c = db.query("part", new String[]{"ct"}, t.where, null, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
        return null;
    }

    /** The thread of these recipients, made (with their canonical addresses) when there is none. */
    private long threadFor(List<String> recipients) {
        // Each recipient is compared with every canonical address using PhoneNumberUtils.compare,
        // keeping the first match. A recipient with no match gets a new address row.
        List<Long> ids = new ArrayList<>();
        for (String recipient : recipients) {
            long id = -1;
            try (Cursor c = db.query("canonical_addresses", null, null, null, null, null, null)) {
                while (id < 0 && c.moveToNext()) {
                    if (PhoneNumberUtils.compare(recipient, c.getString(1))) id = c.getLong(0);
                }
            }
            if (id < 0) {
                ContentValues address = new ContentValues();
                address.put("address", recipient);
                id = db.insert("canonical_addresses", null, address);
            }
            // Duplicates are dropped and the ids sorted, so the same recipients in any order or
            // repeated give the same key: ids 4 and 2 give "2 4".
            if (!ids.contains(id)) ids.add(id);
        }
        java.util.Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        // A thread with exactly this key is reused. Otherwise a new thread is made, dated now, and
        // changed fills in its count and snippet after the write.
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{recipientIds},
                null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds);
        thread.put("date", System.currentTimeMillis());
        return db.insert("threads", null, thread);
    }

    /** Brings every thread's summary up to its messages and tells the observers of the uri. */
    private void changed(Uri uri) {
        // Lists all messages of both kinds with the date in milliseconds (MMS seconds times 1000),
        // the snippet text (the SMS body or the MMS subject), the read flag, and a failed flag for
        // SMS type 5 or MMS box 5.
        String messages = "(SELECT thread_id, date AS d, body AS s, read, type = 5 AS failed FROM sms"
                + " UNION ALL SELECT thread_id, date * 1000, sub, read, msg_box = 5 FROM pdu)";
        // Every thread is recomputed, not only the one written. A thread with no messages gets
        // count 0, keeps its old date, and gets a null snippet, read 1 and error 0.
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM " + messages + " WHERE thread_id = threads._id),"
                + " date = COALESCE((SELECT MAX(d) FROM " + messages + " WHERE thread_id = threads._id), date),"
                + " snippet = (SELECT s FROM " + messages + " WHERE thread_id = threads._id ORDER BY d DESC LIMIT 1),"
                + " read = NOT EXISTS (SELECT 1 FROM " + messages + " WHERE thread_id = threads._id AND read = 0),"
                + " error = EXISTS (SELECT 1 FROM " + messages + " WHERE thread_id = threads._id AND failed)");
        // Observers of the written uri are told after the threads are up to date, so they read the
        // new summaries.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
