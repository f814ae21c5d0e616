/*
 * Checks MeiUserContentProvider, registered under the com.zenrilor.messaging.provider authority,
 * against users written with ContactsDatabase.addUsers. It also checks which context the
 * ContactsDatabase instance field keeps when helpers are built from two contexts. Queries and
 * updates go through the application's ContentResolver, so selection, sort order and per-row uris
 * are all handled by the provider.
 */
package com.zenrilor.messaging.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import com.zenrilor.messaging.model.CUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeiUserContentProviderTest {

    /**
     * Builds a CUser. An id of -1 marks the non-member that the member query below leaves out.
     */
    private static CUser user(int id, String name, String number) {
        CUser u = new CUser();
        u.setUserID(id);
        u.setName(name);
        u.setNumber(number);
        return u;
    }

    @Test
    public void servesTheUsersTheContactSyncStored() {
        Robolectric.setupContentProvider(MeiUserContentProvider.class, "com.zenrilor.messaging.provider");
        new ContactsDatabase(RuntimeEnvironment.getApplication()).addUsers(Arrays.asList(
                user(7, "Ann", "+15550100"), user(-1, "Not a member", "+15550101"), user(9, "Bob", "+15550102")));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // the member picker's query: members only, by name
        try (Cursor c = resolver.query(MeiUserContentProvider.CONTENT_URI, new String[]{"_id", "userID", "name"},
                "userID != -1", null, "name ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Ann", c.getString(2));
            // Column 0 is _id, the row id appended to the uri for the update.
            long annRow = c.getLong(0);

            // one row by its uri: the update reaches only that row
            ContentValues values = new ContentValues();
            values.put("status", 1);
            // The where clause is null, so only the id in the uri limits the update. The count of
            // 1 shows it reached Ann's row alone.
            assertEquals(1, resolver.update(Uri.withAppendedPath(MeiUserContentProvider.CONTENT_URI, String.valueOf(annRow)),
                    values, null, null));
        }
        // After the update only Ann carries status 1.
        try (Cursor c = resolver.query(MeiUserContentProvider.CONTENT_URI, new String[]{"name"}, "status = 1", null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst() && c.getString(0).equals("Ann"));
        }
    }

    /** A helper that a screen of an earlier application object still makes leaves the running one's store in the slot. */
    @Test
    public void aHelperMadeForAnEarlierApplicationDoesNotTakeTheStore() {
        Context app = RuntimeEnvironment.getApplication();
        // A wrapper whose application context is itself, so it differs from the running
        // application.
        Context earlier = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        new ContactsDatabase(app);
        new ContactsDatabase(earlier);
        // After the second helper is built, the instance field still holds the running
        // application's context.
        assertSame(app, ContactsDatabase.instance.context);
    }
}
