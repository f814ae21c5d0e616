package com.zenrilor.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import com.zenrilor.PartETesting;
import com.zenrilor.R;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** E3: a WhatsApp chat export shared with the app is imported into the contact's SMS thread. */
@RunWith(RobolectricTestRunner.class)
public class WhatsappImportTest {

    /** The phone's contacts: every number is Alice's. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals("display_name") ? "Alice" : "1";
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aSharedWhatsAppExportIsImportedIntoTheContactsThread() throws Exception {
        TelephonyTestProvider.install();
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Robolectric.setupContentProvider(Contacts.class));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        File export = new File(app.getCacheDir(), "WhatsApp Chat with Alice.txt");
        Files.write(export.toPath(), ("9/13/20, 12:26 PM - Alice: Are we still on for tonight?\n"
                + "9/13/20, 12:27 PM - Me: Yes, at 8\nsee you there\n").getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("content://com.whatsapp.provider.media/export_chat/16502530000@s.whatsapp.net/chat");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(export));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        share.setClipData(ClipData.newRawUri("", uri));

        WhatsappImportActivity2 activity = Robolectric.buildActivity(WhatsappImportActivity2.class, share).setup().get();
        PartETesting.clickDialogButton(activity, R.string.yes);
        Intent work = shadowOf(app).getNextStartedService();
        Robolectric.buildService(WhatsappService.class, work).create().get().onHandleIntent(work);

        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "thread_id", "type", "body"}, null, null, "date ASC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            long thread = Telephony.Threads.getOrCreateThreadId(app, c.getString(0));
            assertEquals(thread, c.getLong(1));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, c.getInt(2));
            assertEquals("Are we still on for tonight? [WhatsApp Import]", c.getString(3));
            c.moveToNext();
            assertEquals(thread, c.getLong(1));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, c.getInt(2));
            assertEquals("Yes, at 8\nsee you there [WhatsApp Import]", c.getString(3));
        }
    }
}
