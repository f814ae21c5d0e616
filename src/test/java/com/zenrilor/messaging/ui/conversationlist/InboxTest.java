/*
 * End-to-end tests of MainActivity's conversation tabs over the phone's SMS and MMS providers,
 * which TelephonyTestProvider installs, with the permissions and the SMS role granted in setUp.
 * Each test puts texts into the provider with receive, starts the app through the splash with
 * startOnTab and then works the screen through helpers. await idles the paused main looper and
 * sleeps so worker threads can finish, and row lays out the shown list to find a row by its title.
 * select reaches multi-select through a drag that ends without a drop. Results are checked against
 * both the provider and the app's DataSource.
 */
package com.zenrilor.messaging.ui.conversationlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenrilor.AppTestingKt;
import com.zenrilor.R;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.activities.SplashActivity;
import com.zenrilor.messaging.ui.gallery.GalleryActivity;
import com.zenrilor.messaging.ui.labels.LabelsFragment;
import com.zenrilor.messaging.ui.search.SearchFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.stream.StreamListFragment;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.testutil.ContactsTestProvider;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's conversation list tabs over the phone's SMS store, the labels and the search. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InboxTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startOnTab; every helper that reads the shown tabs needs it to be set first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The provider is installed before anything queries it, including receive and the app's
        // sync.
        TelephonyTestProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        // The role is held as well as available, so the app sees itself as the default SMS app;
        // the one test that needs the other case removes the hold.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        // Without this flag MainActivity starts the welcome pages instead of showing the tabs.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
    }

    /** A text received into the phone's store; returns its thread. */
    public static long receive(String from, String body, boolean read) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, from);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.READ, read ? 1 : 0);
        // Inserting into the inbox lets the provider give the row a thread for its address, and
        // that thread is read back through the returned row's uri.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"thread_id"}, null, null, null)) {
            // The row has just been inserted, so the cursor holds it, and column 0 is thread_id,
            // the only column asked for.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Lets the main looper and the app's worker threads run until done holds. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        AppTestingKt.eventBusPostsToMain(); // the lists hear the sync's end through EventBus
        // At most 150 rounds, each with 300 ms of looper time and a 20 ms real sleep, give about
        // 45 seconds of looper time and at least 3 seconds of sleep before the assertion fails.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The real sleep gives threads outside the looper time to run, since idling advances
            // only the main looper's clock.
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop so that one which never held fails
        // with the given name.
        assertTrue(what, done.getAsBoolean());
    }

    /** The program's start: the splash hands on to the main screen; then the tab named so is opened. */
    private void startOnTab(String tabName) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash start MainActivity, and the intent it started
        // is reused so the main screen gets exactly what the splash sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        selectTab(tabName);
    }

    private void selectTab(String tabName) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.folder_tabs);
        // The tabs appear only after their load, so the named tab is awaited before it is
        // selected.
        await("tab " + tabName, () -> tab(tabs, tabName) != null);
        tab(tabs, tabName).select();
        // Idling runs the tab change so the matching list fragment is resumed before shownList
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TabLayout.Tab tab(TabLayout tabs, String name) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by prefix, so extra text after the name still matches and the first
            // such tab wins; for example, "Work" would also match a tab named "Workout".
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith(name)) return tabs.getTabAt(i);
        }
        return null;
    }

    private ConversationListFragment shownList() {
        for (Fragment f : main.getSlidingTabsFragment().getChildFragmentManager().getFragments()) {
            // Several list fragments can be attached at once, and only the resumed one is the tab
            // on screen.
            if (f instanceof ConversationListFragment && f.isResumed()) return (ConversationListFragment) f;
        }
        return null;
    }

    private StreamListFragment shownStream() {
        for (Fragment f : main.getSlidingTabsFragment().getChildFragmentManager().getFragments()) {
            // Same rule as shownList, applied to the Stream tab's fragment.
            if (f instanceof StreamListFragment && f.isResumed()) return (StreamListFragment) f;
        }
        return null;
    }

    /** The shown row of the thread with this title, or null. */
    private View row(String number) {
        ConversationListFragment list = shownList();
        // Returns null, not an exception, while no list is shown or its view is gone, so await
        // conditions can keep polling.
        if (list == null || list.getView() == null) return null;
        RecyclerView rows = list.getView().findViewById(R.id.inboxRecyclerView);
        // An exact 1080 by 1800 layout makes the RecyclerView bind only the rows that fit, so a
        // thread beyond them reads as absent.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.conversation_list_name);
            // The title is compared whole: a phone number, or the name of a saved contact.
            if (name != null && number.contentEquals(name.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    /** A long press starts a drag; one dropped nowhere selects the thread (and starts multi-select). */
    private void select(String number) {
        View root = shownList().requireView();
        // The long press starts the drag, and the two events that follow are the start and end the
        // system would deliver to the list's root.
        row(number).performLongClick();
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(new ClipDescription("thread", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN})).build());
        // setResult(false) is what marks the drop as landing nowhere.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(false).build());
    }

    /** Whether the thread's row shows it selected (the selection ends once an action is done). */
    private boolean selected(String number) {
        View row = row(number);
        // A missing row counts as not selected, so a row that has gone reads the same as a cleared
        // selection.
        return row != null && row.findViewById(R.id.conversation_list_selected).getVisibility() == View.VISIBLE;
    }

    private boolean threadRead(long threadId) {
        // Reads the provider's own thread table instead of the app's DataSource, so the tests can
        // check both sides of a change.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[]{"read"}, "_id = " + threadId, null, null)) {
            // A thread that is not found reads as unread.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /** The phone's threads show as rows of the "All" tab, and a tap opens the conversation. */
    @Test
    public void threadsOfThePhoneAreListedAndATapOpensOne() throws InterruptedException {
        // One unread and one read thread are received, and only the first one's id is kept, for
        // checking the opened intent.
        long ann = receive("+15550101", "Lunch tomorrow?", false);
        receive("+15550102", "Call me back", true);

        startOnTab(app.getString(R.string.label_all));
        // Both rows must show before the snippet is read, and the snippet must be the received
        // body.
        await("rows", () -> row("+15550101") != null && row("+15550102") != null);
        assertEquals("Lunch tomorrow?", ((TextView) row("+15550101").findViewById(R.id.conversation_list_snippet)).getText().toString());

        row("+15550101").performClick();
        // peek leaves the intent queued so that getNextStartedActivity below can take it.
        await("conversation opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        // The opened conversation's id must equal the thread id that receive got from the
        // provider, so the app's rows keep the provider's thread ids.
        assertEquals(ann, ((com.zenrilor.messaging.database.model.Conversation)
                opened.getParcelableExtra(MessageListActivity.EXTRA_CONVERSATION)).getId());
    }

    /**
     * Without the SMS role the "All" and "Stream" tabs offer "Set as default" (even after "Not now"); each asks for the
     * role, and a yes to the Stream's request lists the threads.
     */
    @Test
    public void setAsDefaultOnTheAllTabAsksAndAYesSortsTheThreads() throws InterruptedException {
        RoleManager roles = app.getSystemService(RoleManager.class);
        // Removing the held role and clearing the cached answer make the app see itself as not the
        // default from the start of this test.
        shadowOf(roles).removeHeldRole(RoleManager.ROLE_SMS);
        Utils.invalidateDefaultSmsAppCache();
        // With the skip recorded, the splash goes on to MainActivity, and the tabs are still
        // expected to offer the role.
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        receive("+15550301", "See you", false);
        startOnTab(app.getString(R.string.label_all));
        await("set as default", () -> shownList() != null
                && shownList().requireView().findViewById(R.id.empty_state_action).getVisibility() == View.VISIBLE);

        // The screen's RoleManager is set up on its own, and later both it and the application's
        // are marked held, so whichever one the app consults sees the grant.
        RoleManager screenRoles = main.getSystemService(RoleManager.class);
        shadowOf(screenRoles).addAvailableRole(RoleManager.ROLE_SMS);
        // Clearing the earlier starts makes the next intent read the one that comes from this
        // click.
        shadowOf(main).clearNextStartedActivities();
        shownList().requireView().findViewById(R.id.empty_state_action).performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        selectTab(app.getString(R.string.stream_tab_title));
        await("the stream's set as default", () -> shownStream() != null
                && shownStream().requireView().findViewById(R.id.empty_state_action).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the stream's deferred setup hooks up the button
        shownStream().requireView().findViewById(R.id.empty_state_action).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
        shadowOf(screenRoles).addHeldRole(RoleManager.ROLE_SMS);
        // RESULT_OK goes back to the main screen, and the wait below expects that to lead to the
        // sync that sets IS_DATABASE_SYNCED.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        await("sorted", () -> CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED));
        // Back on All, the row of the received thread shows once the sync has filled the list.
        selectTab(app.getString(R.string.label_all));
        await("rows", () -> row("+15550301") != null);
    }

    /** With the "All" tab on screen a first SMS from a saved contact comes in: her row shows at once, under her name, as does her thread's toolbar. */
    @Test
    public void aFirstSmsFromASavedContactShowsAtOnceUnderHerName() throws InterruptedException {
        // Only this number is given a saved name, so a row under that name can come only from the
        // contact's number.
        ContactsTestProvider.install().add("Nadia Park", "+15550166");
        // A first thread lets the test wait until the sync has finished and the list shows rows,
        // before the new text arrives.
        receive("+15550701", "Hello", true);
        startOnTab(app.getString(R.string.label_all));
        await("synced", () -> CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && row("+15550701") != null);

        // a GSM SMS-DELIVER from +15550166: "How are you?"
        byte[] pdu = new java.math.BigInteger("07911326040000F0040891515510660000208062917314480CC8F71D14969741F977FD07", 16).toByteArray();
        // The raw PDU goes out as an SMS_DELIVER broadcast with the 3gpp format extra, the way the
        // platform hands incoming texts to the default SMS app.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        await("her row", () -> row("Nadia Park") != null);
        row("Nadia Park").performClick();
        await("conversation opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The conversation screen's title must also use the contact's name and not the number.
        assertEquals("Nadia Park", screen.getTitle().toString());
    }

    /** An MMS picture that was on the phone before the first sync is copied with its thread: the thread and its gallery show it. */
    @Test
    public void anMmsPictureOnThePhoneBeforeTheFirstSyncShowsInItsThreadAndGallery() throws Exception {
        // The MMS is written into the provider with its thread, a read flag and one image part
        // before the app starts, so only the first sync can bring it in.
        long thread = Telephony.Threads.getOrCreateThreadId(app, "+15550104");
        ContentValues pdu = new ContentValues();
        pdu.put(Telephony.Mms.THREAD_ID, thread);
        pdu.put(Telephony.Mms.DATE, 1_700_000_000L);
        pdu.put(Telephony.Mms.READ, 1);
        Uri mms = app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, pdu);
        ContentValues part = new ContentValues();
        part.put("ct", "image/png");
        // The part is inserted under the message's uri with only a content type, and the picture's
        // bytes are then written to the part's stream.
        Uri picture = app.getContentResolver().insert(Uri.parse(mms + "/part"), part);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        startOnTab(app.getString(R.string.label_all));
        await("row", () -> row("+15550104") != null);
        row("+15550104").performClick();
        await("conversation opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await("the picture in the thread", () -> {
            RecyclerView rows = screen.findViewById(R.id.conversation); // the pager's page is laid out on a frame
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1;
        });
        // GalleryActivity is opened on the same thread id; one item in its list and the part uri
        // stored as data show that the copy kept the picture's source.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)
                .putExtra(GalleryActivity.Companion.getEXTRA_CONVERSATION_ID(), thread)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(picture.toString(), DataSource.INSTANCE.getMediaMessages(app, thread).get(0).getData());
    }

    /** Selected threads are marked read or unread, pinned, blocked and deleted; one dragged onto a label's tab gets it. */
    @Test
    public void multiSelectActionsAndDragOntoALabelTab() throws InterruptedException {
        long ann = receive("+15550201", "Are you in?", false);
        long ben = receive("+15550202", "Running late", false);
        long cal = receive("+15550203", "Thanks!", true);
        // The label exists before the start, so the Work tab is among the tabs loaded then, and
        // the drop at the end targets it.
        long work = new ContactsDatabase(app).addLabel(new Label("Work"));
        startOnTab(app.getString(R.string.label_all));
        await("rows", () -> row("+15550201") != null && row("+15550202") != null && row("+15550203") != null);

        // After select, a plain click on another row adds it to the selection instead of opening
        // it.
        select("+15550201");
        row("+15550202").performClick();
        // With two unread threads selected, this item marks both of them read.
        shadowOf(main).clickMenuItem(R.id.menu_mark_read);
        // Checked in the provider for both threads and in DataSource for one, and the row's
        // selection must be gone once the action ends.
        await("read", () -> threadRead(ann) && threadRead(ben) && DataSource.INSTANCE.getConversation(app, ben).getRead()
                && !selected("+15550202"));

        select("+15550203");
        // The same item applied to a read thread marks it unread, so its effect follows the state
        // of the selection.
        shadowOf(main).clickMenuItem(R.id.menu_mark_read);
        await("unread", () -> !threadRead(cal) && !DataSource.INSTANCE.getConversation(app, cal).getRead()
                && !selected("+15550203"));

        select("+15550203");
        shadowOf(main).clickMenuItem(R.id.menu_pin_conversation);
        await("pinned", () -> DataSource.INSTANCE.getConversation(app, cal).getPinned());

        // select needs the row on screen, so the row is waited for after the pin.
        await("rows back", () -> row("+15550202") != null);
        select("+15550202");
        shadowOf(main).clickMenuItem(R.id.menu_block);
        // The block is already recorded in the default shared preferences when the click returns;
        // the wait below covers DataSource and the row leaving the list.
        assertTrue(BlockedConversationHelper.isConversationBlocked(PreferenceManager.getDefaultSharedPreferences(app), ben));
        await("blocked", () -> DataSource.INSTANCE.getConversation(app, ben).getBlocked() && row("+15550202") == null);

        select("+15550201");
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete action asks for confirmation in a dialog fragment, and clickText finds its
        // button by text.
        clickText(main.getSupportFragmentManager().getFragments(), app.getString(R.string.delete));
        // The deletion has to remove the thread from both DataSource and the provider.
        await("deleted", () -> DataSource.INSTANCE.getConversation(app, ann) == null && !hasThread(ann));

        // The view of the Work tab itself is what receives the drop.
        View workTab = tab(main.findViewById(R.id.folder_tabs), "Work").view;
        // The clip carries the thread id as plain text, and the drop on the tab turns it into a
        // label for that thread.
        ClipData clip = new ClipData("thread", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(String.valueOf(cal)));
        // The start event is sent first, as the platform delivers it before any drop.
        workTab.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        workTab.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip)
                .setClipDescription(clip.getDescription()).build());
        assertTrue(new ContactsDatabase(app).labelThreadStatus(cal, work));
    }

    /** Three unblocked threads selected together are all blocked by one tap. */
    @Test
    public void threeSelectedThreadsAreAllBlocked() throws InterruptedException {
        // All three threads start out read and unblocked.
        long[] threads = {receive("+15550211", "One", true), receive("+15550212", "Two", true), receive("+15550213", "Three", true)};
        startOnTab(app.getString(R.string.label_all));
        await("rows", () -> row("+15550211") != null && row("+15550212") != null && row("+15550213") != null);

        select("+15550211");
        row("+15550212").performClick();
        row("+15550213").performClick();
        shadowOf(main).clickMenuItem(R.id.menu_block);
        // Every selected thread is checked right after the click, not only the first one.
        for (long thread : threads) {
            assertTrue(BlockedConversationHelper.isConversationBlocked(PreferenceManager.getDefaultSharedPreferences(app), thread));
        }
    }

    /** A label made from the tabs' manage button shows as a tab, is given to a selected thread, and is deleted. */
    @Test
    public void labelIsMadeGivenToAThreadAndDeleted() throws InterruptedException {
        long dan = receive("+15550301", "Dinner at 8", false);
        // Work is made up front; the thread gets Family through the dialog first and then Work, to
        // show that the dialog stays open between choices.
        long work = new ContactsDatabase(app).addLabel(new Label("Work"));
        startOnTab(app.getString(R.string.label_all));
        await("row", () -> row("+15550301") != null);

        main.findViewById(R.id.manage_tabs_button).performClick();
        // The manage button opens the labels dialog as a child of the sliding tabs fragment.
        LabelsFragment labels = shownLabels(main.getSlidingTabsFragment());
        labels.requireView().findViewById(R.id.add_label).performClick();
        EditText name = labels.requireView().findViewById(R.id.edit_label_text);
        name.setText("Family");
        // The done action on the name field is what saves the new label.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("Family tab", () -> tab(main.findViewById(R.id.folder_tabs), "Family") != null);
        // The manage dialog is dismissed so that the list is shown again before a row is selected.
        labels.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        await("row again", () -> row("+15550301") != null);

        select("+15550301");
        shadowOf(main).clickMenuItem(R.id.menu_label);
        // The label dialog for a selection is a child of the shown list, not of the sliding tabs
        // fragment.
        LabelsFragment forThread = shownLabels(shownList());
        View family = labelRow(forThread, "Family");
        family.findViewById(R.id.label_visible).performClick();
        long familyId = -1;
        // The labels are searched by name to get the id the new label was given.
        for (Label l : new ContactsDatabase(app).getLabelIDs(false)) if ("Family".equals(l.getName())) familyId = l.getLabelId();
        // The value is copied to a new local because the lambda below can capture only an
        // effectively final variable, and familyId is assigned in the loop.
        long id = familyId;
        await("labelled", () -> new ContactsDatabase(app).labelThreadStatus(dan, id));
        // Three rounds of 200 ms real sleep plus idling give the reload time to finish before the
        // dialog is checked.
        for (int i = 0; i < 3; i++) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle(); } // the tabs are read again
        assertTrue("dialog stays open", forThread.isAdded());
        labelRow(forThread, "Work").findViewById(R.id.label_visible).performClick();
        await("both labelled", () -> new ContactsDatabase(app).labelThreadStatus(dan, id) && new ContactsDatabase(app).labelThreadStatus(dan, work));

        main.findViewById(R.id.manage_tabs_button).performClick();
        // The remove button asks for confirmation, and the positive button confirms.
        labelRow(shownLabels(main.getSlidingTabsFragment()), "Family").findViewById(R.id.remove_label).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the label must remove both its tab and its link to the thread.
        await("deleted", () -> tab(main.findViewById(R.id.folder_tabs), "Family") == null
                && !new ContactsDatabase(app).labelThreadStatus(dan, id));
    }

    /** A text blasted from a label's tab goes to each of its threads, with "you" for an unknown contact. */
    @Test
    public void blastSendsTheTextToEveryThreadOfTheLabel() throws InterruptedException {
        long eve = receive("+15550501", "Hi", true);
        long fay = receive("+15550502", "Yo", true);
        long gil = receive("+15550503", "Other", true);
        ContactsDatabase db = new ContactsDatabase(app);
        long team = db.addLabel(new Label("Team"));
        // Only two of the three threads carry the label, so the third shows whether the blast
        // stays within it.
        db.labelThread(eve, team);
        db.labelThread(fay, team);
        // Subscription 1 is set so the app has an SmsManager to send through.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // The test starts straight on the label's tab, where the blast menu item is used.
        startOnTab("Team");
        await("rows", () -> row("+15550501") != null);

        // The blast item opens a dialog whose confirm button is found by its text.
        shadowOf(main).clickMenuItem(R.id.menu_blast);
        shadowOf(Looper.getMainLooper()).idle();
        clickText(main.getSupportFragmentManager().getFragments(), app.getString(R.string.blast_upper));
        String text = "Hey you,";
        // The expected start holds "you" because these numbers have no contact, and each labelled
        // thread must have exactly one such text.
        await("blasted", () -> sentTo(eve, text) == 1 && sentTo(fay, text) == 1);
        // Zero for the unlabelled thread shows that the blast skipped it.
        assertEquals(0, sentTo(gil, ""));
    }

    /** The texts of the thread sent through SmsManager (stored in its outbox or sent box) that begin so. */
    private int sentTo(long threadId, String start) {
        // The start is bound as an argument with % appended, so LIKE matches any body that begins
        // with it, and an empty start counts every sent text.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "thread_id = " + threadId
                + " AND type IN (2, 4) AND body LIKE ?", new String[]{start + "%"}, null)) {
            return c.getCount();
        }
    }

    /** A search from the inbox lists the hit, and a tap opens its thread at the message. */
    @Test
    public void searchFromTheInboxOpensTheThreadAtTheHit() throws InterruptedException {
        long gus = receive("+15550601", "Meet at the harbour", true);
        receive("+15550602", "Nothing here", true);
        startOnTab(app.getString(R.string.label_all));
        await("rows", () -> row("+15550601") != null);

        shadowOf(main).clickMenuItem(R.id.menu_search_messages);
        shadowOf(Looper.getMainLooper()).idle();
        // The search fragment is added to the activity's manager under the simple name of its
        // class.
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
        EditText query = search.requireView().findViewById(R.id.search_query);
        query.setText("harbour");
        // The keyboard's search action runs the query, and the hit list fills later, hence the
        // wait.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView hits = search.requireView().findViewById(R.id.search_list);
        await("hit", () -> hits.getAdapter().getItemCount() == 1);
        // The list is laid out by hand, as in row, so the hit's view exists to be clicked.
        hits.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        hits.layout(0, 0, 1080, 1800);
        hits.getChildAt(0).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries both the thread id and the row id of the matching SMS, so the thread
        // opens at the hit.
        assertEquals(gus, opened.getLongExtra(MessageListActivity.EXTRA_THREAD_ID, -1));
        // The thread holds one text, so its first _id is the row of the hit.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"_id"}, "thread_id = " + gus, null, null)) {
            c.moveToFirst();
            assertEquals(c.getLong(0), opened.getLongExtra(MessageListActivity.EXTRA_ROW_ID, -1));
        }
    }

    /** A search for a lone comma, typed or sent from the keyboard, finds no message and the search stays up. */
    @Test
    public void aSearchForALoneCommaFindsNothing() throws InterruptedException {
        receive("+15550603", "Meet at the harbour", true);
        startOnTab(app.getString(R.string.label_all));

        shadowOf(main).clickMenuItem(R.id.menu_search_messages);
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
        EditText query = search.requireView().findViewById(R.id.search_query);
        query.setText(",");
        Thread.sleep(1000); // typing pauses
        shadowOf(Looper.getMainLooper()).idle();
        // The lone comma is tried both as typed text, after the pause, and through the keyboard's
        // search action.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();

        // A comma search must neither close the search nor match the stored text.
        assertTrue(search.isAdded());
        RecyclerView hits = search.requireView().findViewById(R.id.search_list);
        assertEquals(0, hits.getAdapter().getItemCount());
    }

    /** A search lists the phone's contacts whose name holds the text, and a tap opens the contact's thread. */
    @Test
    public void searchListsMatchingContactsAndATapOpensTheirThread() throws InterruptedException {
        // Only one name holds the lower-case query "hana", so the match for "Hana Sato" also shows
        // that case is ignored.
        ContactsTestProvider contacts = ContactsTestProvider.install();
        contacts.add("Hana Sato", "+15550801");
        contacts.add("Ivan Roe", "+15550802");
        startOnTab(app.getString(R.string.label_all));

        shadowOf(main).clickMenuItem(R.id.menu_search_messages);
        shadowOf(Looper.getMainLooper()).idle();
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
        EditText query = search.requireView().findViewById(R.id.search_query);
        query.setText("hana");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView people = search.requireView().findViewById(R.id.contacts_recycler_view);
        // Both the count and the list's visibility must hold before the row is laid out and read.
        await("contact hit", () -> people.getAdapter().getItemCount() == 1 && people.getVisibility() == View.VISIBLE);
        people.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 1080, 1800);
        assertEquals("Hana Sato", ((TextView) people.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        people.getChildAt(0).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        // getOrCreateThreadId returns the provider's thread for the contact's number, so the tap
        // must open that thread even though no text came from it.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+15550801"), opened.getLongExtra(MessageListActivity.EXTRA_THREAD_ID, -1));
    }

    private LabelsFragment shownLabels(Fragment host) throws InterruptedException {
        // Idles first so the dialog asked for just before has been added to the host's child
        // manager under the tag labels.
        shadowOf(Looper.getMainLooper()).idle();
        LabelsFragment labels = (LabelsFragment) host.getChildFragmentManager().findFragmentByTag("labels");
        // A non-null adapter marks the list as ready.
        await("labels listed", () -> labels.getAdapter() != null);
        return labels;
    }

    private static View labelRow(LabelsFragment labels, String name) {
        RecyclerView rows = labels.requireView().findViewById(R.id.labels_list);
        // An exact width and an unspecified height let every label row be laid out, so all of them
        // can be searched.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rows.layout(0, 0, 1000, rows.getMeasuredHeight());
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView box = rows.getChildAt(i).findViewById(R.id.label_visible);
            // Rows are matched by the text of their label_visible view.
            if (name.contentEquals(box.getText())) return rows.getChildAt(i);
        }
        // Throws instead of returning null, so a missing label fails the test at the lookup.
        throw new AssertionError("no label " + name);
    }

    private boolean hasThread(long threadId) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
                null, "_id = " + threadId, null, null)) {
            // Any row at all means the provider still has the thread.
            return c.getCount() > 0;
        }
    }

    /** Clicks the view showing this text in the shown dialog fragments. */
    static void clickText(List<Fragment> fragments, String text) {
        for (Fragment f : fragments) {
            // Only dialog fragments with a dialog are searched, in the manager's order, and the
            // first view whose text matches is clicked.
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View found = withText(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView(), text);
                if (found != null) {
                    found.performClick();
                    return;
                }
            }
        }
        // A text found in no dialog fails the test with the text that was sought.
        throw new AssertionError("no " + text);
    }

    private static View withText(View v, String text) {
        // Case is ignored, so "delete" would match a view showing "DELETE".
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            // The search is depth first, with children in order, and the first hit in the tree
            // wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
