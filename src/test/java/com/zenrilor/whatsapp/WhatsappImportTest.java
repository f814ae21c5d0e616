/*
 * Robolectric tests that drive a shared chat export from the share intent to rows in the SMS
 * provider. Each test first calls share, which registers the telephony test provider, a contacts
 * provider that always answers Alice, and a stream for the export uri, then builds
 * WhatsappImportActivity2 from an ACTION_SEND intent carrying only that uri. The test answers the
 * screen's dialogs, and imported() then runs the WhatsappService the screen queued and reads the
 * SMS rows back by date. The checks cover direction by sender, the import tag appended to each
 * body, joined continuation lines and the shared thread id.
 */
package com.zenrilor.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenrilor.AppTestingKt;
import com.zenrilor.DialogTesting;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A WhatsApp or LINE chat export shared with the app is imported into the contact's SMS thread. */
@RunWith(RobolectricTestRunner.class)
public class WhatsappImportTest {

    /** The phone's contacts: every number is Alice's, and a picked contact is Alice with her number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever its uri, selection or sort, with exactly one row; with no
         * projection it uses display_name and data1. Each display_name column gets Alice, each
         * data1 column +16502530000 and any other column "1", so a projection of _id and
         * display_name gives the row 1, Alice.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            if (columns == null) columns = new String[]{"display_name", "data1"};
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("display_name") ? "Alice" : columns[i].equals("data1") ? "+16502530000" : "1";
            c.addRow(row);
            return c;
        }
        /**
         * The remaining operations do nothing: no type, no insert, no rows changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Shares the export text under the uri with the app, which can read the SMS store and contacts. */
    private static WhatsappImportActivity2 share(String uri, String text) {
        // The providers and the export's stream are registered before setup() below, which runs
        // the activity's create, start and resume in one call, so they exist by the time the
        // screen starts.
        TelephonyTestProvider.install();
        // Answers the com.android.contacts authority, including the picked contact's data uri in
        // the LINE test, with the Contacts provider above.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Robolectric.setupContentProvider(Contacts.class));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The supplier builds a new stream on each open, so the export text can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri),
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The export reaches the screen only as the ClipData's uri, with an empty label; no
        // EXTRA_STREAM or text extra is set.
        share.setClipData(ClipData.newRawUri("", Uri.parse(uri)));
        return Robolectric.buildActivity(WhatsappImportActivity2.class, share).setup().get();
    }

    /** Runs the import service the screen started; the SMS rows, oldest first. */
    private static Cursor imported() {
        Application app = RuntimeEnvironment.getApplication();
        // Pops the service intent the screen started; it is null when no service was started, as
        // in the note test.
        Intent work = shadowOf(app).getNextStartedService();
        // The service is created and onHandleIntent is called directly on the test thread, so the
        // import has finished before the query below.
        Robolectric.buildService(WhatsappService.class, work).create().get().onHandleIntent(work);
        // Sorted by date ascending, so the first row is the export's first line; callers close the
        // cursor with try-with-resources.
        return app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "thread_id", "type", "body"}, null, null, "date ASC");
    }

    @Test
    public void aSharedWhatsAppExportIsImportedIntoTheContactsThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.init(app);
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true); // the thread screen reads the app's store
        // The chat's number sits in the uri path, and the Contacts provider maps any number to
        // Alice.
        WhatsappImportActivity2 activity = share("content://com.whatsapp.provider.media/export_chat/16502530000@s.whatsapp.net/chat",
                "9/13/20, 12:26 PM - Alice: Are we still on for tonight?\n9/13/20, 12:27 PM - Me: Yes, at 8\nsee you there\n");
        // Answering yes to the screen's confirmation is what starts the import service that
        // imported() runs.
        DialogTesting.clickDialogButton(activity, R.string.yes);
        try (Cursor c = imported()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The expected thread id is the one the telephony API gives for the row's own address.
            long thread = Telephony.Threads.getOrCreateThreadId(app, c.getString(0));
            assertEquals(thread, c.getLong(1));
            // Alice's line comes in as received and Me's as sent, and each body ends with "
            // [WhatsApp Import]".
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, c.getInt(2));
            assertEquals("Are we still on for tonight? [WhatsApp Import]", c.getString(3));
            c.moveToNext();
            assertEquals(thread, c.getLong(1));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, c.getInt(2));
            assertEquals("Yes, at 8\nsee you there [WhatsApp Import]", c.getString(3));
            // The app's own store, read because IS_DATABASE_SYNCED is set, shows the same two
            // messages oldest first: the received one, then the joined sent one.
            List<Message> shown = DataSource.INSTANCE.getMessageListWithLimit(app, thread, 50);
            assertEquals(2, shown.size());
            assertEquals(Message.TYPE_RECEIVED, shown.get(0).getType());
            assertEquals("Yes, at 8\nsee you there [WhatsApp Import]", shown.get(1).getData());
        }
    }

    /** Three messages sent in one minute keep their order in the thread. */
    @Test
    public void messagesSentInTheSameMinuteKeepTheirOrder() throws Exception {
        CAPreferences.init(RuntimeEnvironment.getApplication());
        // All three lines share 12:26 PM, so the date ASC order in imported() finds Three last
        // only if the stored dates still follow the export's order.
        WhatsappImportActivity2 activity = share("content://com.whatsapp.provider.media/export_chat/16502530000@s.whatsapp.net/chat",
                "9/13/20, 12:26 PM - Alice: One\n9/13/20, 12:26 PM - Me: Two\n9/13/20, 12:26 PM - Alice: Three\n");
        DialogTesting.clickDialogButton(activity, R.string.yes);
        try (Cursor c = imported()) {
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals("Three [WhatsApp Import]", c.getString(3));
        }
    }

    /** A shared file that is no chat export (a note): no contact's number in it, so the import's own error shows. */
    @Test
    public void aSharedNoteShowsTheImportsErrorWithoutImporting() {
        // An authority outside WhatsApp and LINE, and text with no timestamp or sender.
        WhatsappImportActivity2 activity = share("content://com.example.notes/note/1", "Buy milk\n");
        // Runs what the screen posted to the main looper, so its error dialog is showing before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DialogTesting.withText(activity.getWindow().getDecorView(), activity.getString(R.string.whatsapp_error_groups)));
        // No service intent means nothing was imported.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A LINE export: the user picks the contact and which of the two nicknames is theirs; that side's lines are received. */
    @Test
    public void aSharedLineExportIsImportedUnderThePickedContactAndNickname() throws Exception {
        AppTestingKt.eventBusPostsToMain(); // the chat's contact lookup reports back to the screen through EventBus
        // LINE's layout: a header, a blank line, a date line, then time, sender and text separated
        // by tabs.
        WhatsappImportActivity2 activity = share("content://jp.naver.line.android.line.common.FileProvider/export-chat/chat.txt",
                "[LINE] Chat history with Alice\n\nSun, 9/13/2020\n12:26\tAlice\tDinner?\n12:27\tBob\tSure\n");
        // Waits until the screen shows a CADialog, which follows the contact lookup reported
        // through EventBus.
        AppTestingKt.awaitMain(5000, () -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CADialog));
        // OK on that dialog opens the contact picker, whose intent is read back next.
        DialogTesting.clickDialogButton(activity, R.string.ok);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns a contacts data uri as the picked contact; the Contacts provider answers its
        // query with Alice and +16502530000.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        // Idling delivers the result, after which the screen shows the nickname dialog.
        shadowOf(Looper.getMainLooper()).idle();
        View alice = null;
        // Searches each CADialog's window for the view whose text is Alice; if none has it, alice
        // stays null and getParent below fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CADialog) alice = DialogTesting.withText(((CADialog) f).getDialog().getWindow().getDecorView(), "Alice");
        }
        // The nickname's row sits directly in the list, so clicking it at its own position picks
        // Alice.
        ListView nicknames = (ListView) alice.getParent();
        nicknames.performItemClick(alice, nicknames.getPositionForView(alice), 0);
        // Confirm starts the import service.
        DialogTesting.clickDialogButton(activity, R.string.confirm);
        try (Cursor c = imported()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // Picking Alice makes her lines received and Bob's sent, each tagged " [LINE Import]".
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, c.getInt(2));
            assertEquals("Dinner? [LINE Import]", c.getString(3));
            c.moveToNext();
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, c.getInt(2));
        }
    }
}
