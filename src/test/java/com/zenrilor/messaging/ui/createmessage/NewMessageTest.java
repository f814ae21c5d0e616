/*
 * Robolectric tests that drive the new-message screen end to end. Each test installs test
 * telephony and contacts providers and grants permissions before it builds CreateMessageActivity,
 * so the screen reads from those providers. It then types or taps in the screen's views and takes
 * the intent that the final button click started. Where the test builds MessageListActivity from
 * that intent, it checks the title and conversation id against Telephony's thread id for the same
 * recipients. The group test also seeds ContactsDatabase and StandInServer, and checks the stored
 * group, the outbox announcement and the picture download.
 */
package com.zenrilor.messaging.ui.createmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;

import com.zenrilor.R;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.service.DownloadImageService;
import com.zenrilor.messaging.ui.group.CreateGroupSetupFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.testutil.TelephonyTestProvider;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.conversationlist.InboxTest;
import com.zenrilor.testutil.ContactsTestProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.StandInServer;

/** A new message from the main screen's new-message button. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    @Test
    public void aNumberTypedAsARecipientOpensItsNewThread() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is installed before the activity is built, so the thread-id lookup further
        // down and the screen work on the same data.
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        CreateMessageActivity create = Robolectric.buildActivity(CreateMessageActivity.class).setup().get();
        // Running the main looper's queue lets work posted during setup finish before the test
        // types into the field.
        shadowOf(Looper.getMainLooper()).idle();

        // a number followed by a space becomes a recipient chip
        EditText members = create.findViewById(R.id.compose_members);
        // The cursor goes to position 7, the end of the seven digits, and the space is inserted
        // there, as if typed after the number.
        members.setText("5550123");
        members.setSelection(7);
        members.getText().insert(7, " ");
        // Idling here lets any work posted by the text change run before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.fab).performClick();

        Intent open = shadowOf(create).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The thread id is found from the same one-number recipient set, so it must match the id
        // the opened thread reports.
        long threadId = Telephony.Threads.getOrCreateThreadId(app, Collections.singleton("5550123"));
        assertEquals("5550123", thread.getTitle().toString());
        assertEquals(threadId, ((com.zenrilor.messaging.ui.messagelist.MessageListFragment) thread.getFragment()).getConversationId());
    }

    /** The shown row of the list (contacts or Mei members) whose name is this, or null. */
    static View row(CreateMessageActivity screen, String name) {
        // The list is measured and laid out at a fixed 1080 by 1800 so RecyclerView creates its
        // child views under Robolectric; only rows that fit in that area are children and can be
        // found.
        RecyclerView rows = screen.findViewById(R.id.contactsRecyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.nameText);
            // Each row must have a nameText view; contentEquals compares against the CharSequence
            // directly, so the row's text is not converted first.
            if (name.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    /** The new message lists the phone's contacts; two picked ones and a name open their thread. */
    @Test
    public void contactsPickedFromTheListOpenTheirNamedThread() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TelephonyTestProvider.install();
        ContactsTestProvider contacts = ContactsTestProvider.install();
        contacts.add("Ann Lee", "+15550711");
        contacts.add("Bob Ray", "+15550712");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        CreateMessageActivity create = Robolectric.buildActivity(CreateMessageActivity.class).setup().get(); // as the main screen's button opens it
        // Contacts appear in the list asynchronously, so the test waits until both rows are shown
        // before it taps or clicks anything.
        InboxTest.await("contacts listed", () -> row(create, "Ann Lee") != null && row(create, "Bob Ray") != null);
        create.findViewById(R.id.fab).performClick(); // "Next" with nobody picked is refused; no newline goes into the field
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) create.findViewById(R.id.compose_members)).getText().toString());
        assertNotNull(row(create, "Ann Lee"));
        row(create, "Ann Lee").performClick();
        row(create, "Bob Ray").performClick();
        TextView name = create.findViewById(R.id.thread_name);
        // Picking a second recipient is expected to show the thread-name field, which the title
        // assertion later depends on.
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Lunch crew");
        create.findViewById(R.id.fab).performClick();

        Intent open = shadowOf(create).getNextStartedActivity();
        // The addresses arrive in the order the rows were picked: Ann first, then Bob.
        assertEquals(Arrays.asList("+15550711", "+15550712"), Arrays.asList(open.getStringArrayExtra(MessageListActivity.EXTRA_ADDRESSES)));
        MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        assertEquals("Lunch crew", thread.getTitle().toString());
        // A HashSet is used because the thread id depends on the set of recipients, not on their
        // order.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList("+15550711", "+15550712"))),
                ((com.zenrilor.messaging.ui.messagelist.MessageListFragment) thread.getFragment()).getConversationId());
    }

    private static CUser user(int id, String number, String apiKey) {
        CUser u = new CUser();
        u.setUserID(id);
        u.setName(number);
        u.setNumber(number);
        u.setApiKey(apiKey);
        // Only a user with an API key is marked active (1); in the group test that is only user
        // 720, the phone's own account.
        u.setActiveUser(apiKey == null ? 0 : 1);
        return u;
    }

    /** A group of Mei members is made on the server with its picture, kept with its thread, announced there and opened; the picture shows once downloaded. */
    @Test
    public void aGroupOfMeiMembersIsCreatedAndItsThreadOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TelephonyTestProvider.install();
        ContactsTestProvider contacts = ContactsTestProvider.install();
        contacts.add("Cat Poe", "+15550721");
        contacts.add("Dan Oz", "+15550722");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Setting the own number makes +15550720 the creator, which is why user 720 appears in the
        // stored member list.
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, "+15550720");
        ContactsDatabase db = new ContactsDatabase(app);
        // Three users are seeded: the creator with key720 and two members without keys, matching
        // the two contacts added above.
        db.addUsers(Arrays.asList(user(720, "+15550720", "key720"), user(721, "+15550721", null), user(722, "+15550722", null)));
        // The fragment-type extra opens the group-creation flow instead of the plain recipient
        // picker.
        CreateMessageActivity create = Robolectric.buildActivity(CreateMessageActivity.class, new Intent(app, CreateMessageActivity.class)
                .putExtra(CreateMessageActivity.EXTRA_FRAGMENT_TYPE, CreateMessageActivity.TYPE_CREATE_GROUP)).setup().get();

        InboxTest.await("members listed", () -> row(create, "Cat Poe") != null && row(create, "Dan Oz") != null);
        row(create, "Cat Poe").performClick();
        row(create, "Dan Oz").performClick();
        create.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 3 participants" /* of the members listed, the user too */, ((TextView) create.findViewById(R.id.textView)).getText().toString());
        ((TextView) create.findViewById(R.id.input_title)).setText("Climbing");
        // A real 40 by 20 PNG is written to the cache, so the Uri handed to the fragment points at
        // actual image data.
        File picked = new File(app.getCacheDir(), "climbing.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The fragment is looked up by its TAG, so the first button click must already have moved
        // the screen to the group setup step.
        create.getSupportFragmentManager().findFragmentByTag(CreateGroupSetupFragment.TAG) // as the gallery answers
                .onActivityResult(Constants.GALLERY_IMAGE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        create.findViewById(R.id.fab).performClick();

        // The activity finishes once the group is created, so the started intent is read only
        // after that.
        InboxTest.await("group opened", create::isFinishing);
        Intent open = shadowOf(create).getNextStartedActivity();
        // The thread covers only the two other members; the own number is left out of the
        // recipient set.
        long threadId = Telephony.Threads.getOrCreateThreadId(app, new HashSet<>(Arrays.asList("+15550721", "+15550722")));
        assertEquals(threadId, open.getLongExtra(MessageListActivity.EXTRA_THREAD_ID, -1));
        long channel = db.getChannelIDFromThreadID(threadId);
        assertEquals("Climbing", db.getGroupNameFromChannelID(channel));
        // The server's first stored entry for the channel's key is parsed as the group's JSON
        // record.
        JSONObject stored = new JSONObject(StandInServer.get("group:" + channel).get(0));
        // The creator is listed by user id (720) and the two keyless members by phone number, in
        // that order.
        assertEquals("720,+15550721,+15550722", stored.getString("userIDs"));
        // The group announcement is expected as an outgoing SMS in the new thread's outbox.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Outbox.CONTENT_URI, new String[]{"body"}, "thread_id = " + threadId, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(app.getString(R.string.new_group_created_by) + " Me[Data Messaging]", c.getString(0));
        }

        // the picture comes down from where the server keeps it and shows when the group is opened again
        Intent download;
        // Services started for other reasons are skipped until the download service's intent is
        // found.
        do download = shadowOf(app).getNextStartedService(); while (!DownloadImageService.class.getName().equals(download.getComponent().getClassName()));
        // handleIntent runs the download on the test thread, not through the service's own worker.
        Robolectric.buildIntentService(DownloadImageService.class, download).create().handleIntent();
        long image = db.getGroupImageIdFromChannel(channel);
        // The wait ends only when the image row has a non-empty local path.
        InboxTest.await("picture downloaded", () -> db.getImageLocalPath(image) != null && !db.getImageLocalPath(image).isEmpty());
        CreateMessageActivity edit = Robolectric.buildActivity(CreateMessageActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its profile image view exists when the
        // assertion below reads it.
        edit.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                CreateGroupSetupFragment.newInstance("Cat Poe,Dan Oz", "+15550721,+15550722", 3, channel)).commitNow();
        // A drawable on the profile image means the downloaded picture was loaded into the view.
        assertNotNull(((ImageView) edit.findViewById(R.id.profile_image)).getDrawable());
    }
}
