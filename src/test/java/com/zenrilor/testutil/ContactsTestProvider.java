/*
 * Serves contact and phone lookups from an in-memory SQLite table with one row per contact,
 * through a view whose columns carry the names that contact queries ask for. Tests install the
 * provider and add contacts with add, then the code under test queries it. Every query maps its
 * uri to a where clause on that view and joins the caller's selection to it. Numbers are matched
 * for lookup by a key of their last seven digits, stored on add and computed again from the
 * queried number.
 */
package com.zenrilor.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * The phone's contacts (authority com.android.contacts) for tests, one mobile number a contact:
 * content://com.android.contacts/data/phones[/filter/TEXT] (name or number holding TEXT),
 * contacts[/#] and phone_lookup/NUMBER (the contact of a number, by its last 7 digits).
 * Other uris (photos, the profile) answer null. Call {@link #install()} in each test.
 */
public class ContactsTestProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh provider and returns it. */
    public static ContactsTestProvider install() {
        ContactsTestProvider provider = Robolectric.setupContentProvider(ContactsTestProvider.class);
        // setupContentProvider is called here without an authority, so this call registers the
        // provider under the contacts authority so that resolver calls reach it.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
        return provider;
    }

    /** Adds a contact with one mobile number; returns its id. */
    public long add(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        v.put("number_key", key(number));
        // The row gets its id first, and contact_id and lookup are then derived from it: id 3
        // gives contact_id 3 and lookup lookup3.
        long id = db.insert("phones", null, v);
        db.execSQL("UPDATE phones SET contact_id = _id, lookup = 'lookup' || _id WHERE _id = ?", new Object[]{id});
        return id;
    }

    private static String key(String number) {
        // Keeps only the digits and then the last 7 of them, so +1 (555) 123-4567 gives 1234567; a
        // number with 7 or fewer digits keeps all of them.
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }

    @Override
    public boolean onCreate() {
        // A null path opens a memory-only database, so each installed provider starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                + " data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT, lookup TEXT, number_key TEXT)");
        // The view renames columns: _id becomes the contact id and data_id the phone row, number
        // mirrors data1, and type mirrors data2, which defaults to 2, the mobile type in
        // ContactsContract. label mirrors data3, and starred, is_primary, has_phone_number and the
        // photo columns are constants.
        db.execSQL("CREATE VIEW rows AS SELECT _id AS data_id, contact_id AS _id, contact_id, display_name, data1,"
                + " data1 AS number, data2, data2 AS type, data3, data3 AS label, lookup, 1 AS has_phone_number,"
                + " 0 AS starred, 1 AS is_primary, NULL AS photo_uri, NULL AS photo_thumb_uri, number_key FROM phones");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        String where;
        if (seg.size() >= 2 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
            // Only the four-segment form data/phones/filter/TEXT filters, and its third segment is
            // not checked. The text is escaped and wrapped in %, so it matches anywhere in the
            // name or the number.
            String like = seg.size() == 4 ? DatabaseUtils.sqlEscapeString("%" + seg.get(3) + "%") : null;
            where = like == null ? null : "(display_name LIKE " + like + " OR data1 LIKE " + like + ")";
        } else if (seg.size() == 2 && seg.get(0).equals("phone_lookup")) {
            where = "number_key = " + DatabaseUtils.sqlEscapeString(key(seg.get(1)));
        } else if (seg.size() <= 2 && !seg.isEmpty() && seg.get(0).equals("contacts")) {
            where = seg.size() == 2 ? "_id = " + Long.parseLong(seg.get(1)) : null;
        } else {
            // Uris outside these forms return null, not an empty cursor.
            return null;
        }
        // concatenateWhere joins the uri's clause and the caller's selection with AND, and uses
        // either one alone when the other is empty.
        return db.query("rows", columns, DatabaseUtils.concatenateWhere(where, selection), args, null, null, order);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
