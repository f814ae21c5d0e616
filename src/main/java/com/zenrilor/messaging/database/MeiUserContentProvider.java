/*
 * Exposes the users table of ContactsDatabase through the ContentProvider API, routing each call
 * by the code the shared static UriMatcher gives the URI. Code 1 acts on the whole table with the
 * caller's selection, code 2 adds an _id limit taken from the second path segment, and any other
 * URI throws IllegalArgumentException. Every operation opens the database through dbHelper, so all
 * of them depend on onCreate having set it. Writes call notifyChange on the URI they were given,
 * and query registers its URI on the returned cursor.
 */
package com.zenrilor.messaging.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves the "users" table under the com.zenrilor.messaging.provider authority. Code 1 is the whole
 * table and code 2 is a single row, addressed as users/<id>.
 */
public class MeiUserContentProvider extends ContentProvider {
    /**
     * Base of the URIs that insert returns, with the new row id appended after a slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zenrilor.messaging.provider/users");
    private static final UriMatcher uriMatcher;
    private ContactsDatabase dbHelper;

    static {
        // Any URI matching neither pattern below makes match return -1, which every method treats
        // as unsupported.
        UriMatcher matcher = new UriMatcher(-1);
        uriMatcher = matcher;
        matcher.addURI("com.zenrilor.messaging.provider", "users", 1);
        // The # wildcard accepts only digits, so users/42 matches code 2 while users/abc matches
        // nothing.
        matcher.addURI("com.zenrilor.messaging.provider", "users/#", 2);
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = new ContactsDatabase(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("users");
        int match = uriMatcher.match(uri);
        if (match != 1) {
            if (match == 2) {
                // For users/42, getPathSegments() is [users, 42], so the limit becomes _id=42,
                // which the builder ANDs with any caller selection.
                builder.appendWhere("_id=" + ((String) uri.getPathSegments().get(1)));
            } else {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        }
        Cursor query = builder.query(writableDatabase, projection, selection, selectionArgs, (String) null, (String) null, sortOrder);
        // Makes the cursor react when a write calls notifyChange on this URI.
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        // Code 1 gives the directory MIME type for the table and code 2 the item type for a single
        // row.
        if (match == 1) {
            return "vnd.android.cursor.dir/vndcom.mei.messaging.provider.users";
        }
        if (match == 2) {
            return "vnd.android.cursor.item/vndcom.mei.messaging.provider.users";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Only the table URI accepts inserts, so a users/<id> URI reaches the exception.
        if (uriMatcher.match(uri) == 1) {
            long insert = writableDatabase.insert("users", (String) null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse(CONTENT_URI + "/" + insert);
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        StringBuilder sb = new StringBuilder();
        // For the table URI the caller's selection is used unchanged, and a null selection deletes
        // all rows.
        if (match != 1) {
            if (match == 2) {
                String id = (String) uri.getPathSegments().get(1);
                sb.append("_id=").append(id);
                if (!TextUtils.isEmpty(selection)) {
                    // The parentheses keep an OR inside the caller's selection from escaping the
                    // id limit: users/42 with name=? becomes _id=42 AND (name=?).
                    sb.append(" AND (").append(selection).append(')');
                }
                selection = sb.toString();
            } else {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        }
        int delete = writableDatabase.delete("users", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return delete;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        StringBuilder sb = new StringBuilder();
        // As in delete, code 1 passes the selection through and code 2 turns it into _id=<id> AND
        // (selection).
        if (match != 1) {
            if (match == 2) {
                String id = (String) uri.getPathSegments().get(1);
                sb.append("_id=");
                sb.append(id);
                if (!TextUtils.isEmpty(selection)) {
                    sb.append(" AND (");
                    sb.append(selection);
                    sb.append(')');
                }
                selection = sb.toString();
            } else {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        }
        int update = writableDatabase.update("users", values, selection, selectionArgs);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return update;
    }
}
