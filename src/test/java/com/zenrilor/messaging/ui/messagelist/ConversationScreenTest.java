package com.zenrilor.messaging.ui.messagelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.webkit.MimeTypeMap;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import com.zenrilor.AppTestingKt;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.StandInServer;
import java.time.Duration;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.common.receiver.ScheduledMessageReceiver;
import com.google.android.gms.maps.model.LatLng;
import com.zenrilor.messaging.ui.adapter.PartAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.map.MapFragment;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.testutil.TelephonyTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The conversation screen, opened as the conversation list opens a thread. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    static long thread;

    static Message text(String body, long time, int type) {
        Message m = new Message();
        m.setData(body);
        m.setMimeType("text/plain");
        m.setTimestamp(time);
        m.setType(type);
        return m;
    }

    /** Lets the screen's loader thread and the main looper finish. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
        }
    }

    /** The tappable view under root showing exactly text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && root.hasOnClickListeners() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first ListView under root, or null. */
    static ListView list(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The row at position, scrolled to and laid out (the screen shows a few rows at a time). */
    static RecyclerView.ViewHolder holder(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        for (int i = 0; i < 50 && rows.findViewHolderForAdapterPosition(position) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return rows.findViewHolderForAdapterPosition(position);
    }

    /** Long-presses the row at position and picks the menu item with this id. */
    static void pick(RecyclerView rows, int position, long item) {
        holder(rows, position).itemView.performLongClick();
        settle();
        ListView options = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < options.getCount(); i++) if (options.getItemIdAtPosition(i) == item) {
            options.performItemClick(options.getChildAt(i), i, item);
            settle();
            return;
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The texts shown under root, one a line. */
    static String shown(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(shown(((ViewGroup) root).getChildAt(i)));
        return all.toString();
    }

    /** Opens the phone's thread with 5550100 (one received, one sent text, then more) from a list screen, the app being the SMS app. */
    static MessageListActivity openThread(Application app, Message... more) {
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        TelephonyTestProvider.install();
        thread = Telephony.Threads.getOrCreateThreadId(app, "5550100");
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, text("Are we still on?", 1000, Message.TYPE_RECEIVED), thread, "5550100");
        DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, text("Yes, at eight", 2000, Message.TYPE_SENT), thread, "5550100");
        for (Message m : more) DataSource.INSTANCE.insertMessageUpdateOrCreateConvo(app, m, thread, "5550100");
        CACompatActivity list = Robolectric.buildActivity(CACompatActivity.class).setup().get();
        MessageListActivity.launch(list, DataSource.INSTANCE.getConversation(app, thread), -1L, null, true, null, false, -1L, "");
        Intent open = shadowOf(list).getNextStartedActivity();
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        settle();
        return screen;
    }

    @Test
    public void aThreadShowsItsMessagesAndALongPressDeletesOne() {
        Application app = RuntimeEnvironment.getApplication();
        MessageListActivity screen = openThread(app);
        RecyclerView rows = screen.findViewById(R.id.conversation);
        assertEquals(2, rows.getAdapter().getItemCount());
        RecyclerView.ViewHolder received = rows.findViewHolderForAdapterPosition(0);
        assertEquals(IncomingMessageListViewHolder.class, received.getClass());
        assertEquals(OutgoingMessageListViewHolder.class, rows.findViewHolderForAdapterPosition(1).getClass());
        assertEquals("Are we still on?", ((TextView) received.itemView.findViewById(R.id.SMSBodyText)).getText().toString());

        pick(rows, 0, 18L);
        Dialog confirm = ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), app.getString(R.string.delete)).performClick();
        settle();

        List<Message> left = DataSource.INSTANCE.getMessages(app, thread, 10);
        assertEquals(1, left.size());
        assertEquals("Yes, at eight", left.get(0).getData());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /** A text's long-press menu copies it, shows its details, adds its number, edits and forwards. */
    @Test
    public void aTextIsCopiedDetailedItsNumberAddedEditedAndForwarded() {
        Application app = RuntimeEnvironment.getApplication();
        MessageListActivity screen = openThread(app, text("Call me on +1 650 555 0199", 3000, Message.TYPE_RECEIVED));
        RecyclerView rows = screen.findViewById(R.id.conversation);

        pick(rows, 2, 24L);
        assertEquals("Call me on +1 650 555 0199",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        pick(rows, 2, 17L);
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("From: 5550100"));
        pick(rows, 2, 27L);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("+16505550199", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        pick(rows, 1, 14L);
        assertEquals("Yes, at eight", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
        assertEquals(2, DataSource.INSTANCE.getMessages(app, thread, 10).size());

        pick(rows, 0, 21L);
        Intent forward = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        CreateMessageActivity create = Robolectric.buildActivity(CreateMessageActivity.class, forward).setup().get();
        settle();
        assertEquals("Are we still on?", ((EditText) create.findViewById(R.id.messageEditText)).getText().toString());
    }

    /** Long-press cancels a scheduled message, saves a picture, makes a poll of a text and puts a reaction on it. */
    @Test
    public void longPressCancelsASchedulingSavesAPictureMakesAPollAndReacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true);
        CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, true);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        File picture = new File(app.getCacheDir(), "beach.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Message image = text(Uri.fromFile(picture).toString(), 3000, Message.TYPE_IMAGE_RECEIVED);
        image.setMimeType("image/jpeg");
        MessageListActivity screen = openThread(app, image);
        RecyclerView rows = screen.findViewById(R.id.conversation);
        pick(rows, 2, 25L);
        assertEquals(app.getString(R.string.media_saved, "Pictures/Mei"), ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement savedPicture = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, savedPicture.getUri());
        assertEquals("media_3000.jpg", savedPicture.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        pick(rows, 0, 42L);
        Intent poll = shadowOf(screen).getNextStartedActivity();
        assertEquals(SurveyCreatorActivity.class.getName(), poll.getComponent().getClassName());
        assertEquals("Are we still on?", poll.getStringExtra("campaign_poll_question"));

        holder(rows, 0).itemView.performLongClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.love_view).performClick();
        long first = rows.getAdapter().getItemId(0);
        for (int i = 0; i < 100 && DataSource.INSTANCE.getMessage(app, first).getFlagType() == 0; i++) settle();
        assertEquals(2, DataSource.INSTANCE.getMessage(app, first).getFlagType());
        settle();
        assertEquals(View.VISIBLE, holder(rows, 0).itemView.findViewById(R.id.details_flag).getVisibility());

        screen.findViewById(R.id.sendButton).performLongClick();
        settle();
        ((Spinner) screen.findViewById(R.id.relative_time_spinner)).setSelection(2);
        settle();
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Happy birthday!");
        screen.findViewById(R.id.sendButton).performClick();
        settle();
        long scheduled = DataSource.INSTANCE.getLatestMessage(app, thread).getId();

        pick(rows, 3, 41L);
        for (int i = 0; i < 100 && DataSource.INSTANCE.getMessage(app, scheduled).isScheduledMessage(); i++) settle();
        assertEquals("\uD83D\uDEAB " + app.getString(R.string.scheduled_canceled), DataSource.INSTANCE.getMessage(app, scheduled).getData());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertTrue(new ContactsDatabase(app).getDrunkMessages("9", 0).isEmpty()); // no row left to send, due or not
    }

    /** The thread's search marks the hit; the number switch sends through the second number and back through the SIM; the menu blocks the thread. */
    @Test
    public void findInThreadSecondNumberSwitchAndBlock() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        AppTestingKt.signIn("user-conversation");
        StandInServer.put("twilio.numbers.user-conversation", "+15550007777");
        CAPreferences.setString(CAPreference.MY_SECOND_PHONE_NUMBER, "+15550007777");
        CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, true);
        CAPreferences.setBoolean(CAPreference.IS_BLOCKED_ENABLED, true);
        MessageListActivity screen = openThread(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ConversationPrefsHelper prefs = new ConversationPrefsHelper(app, thread);

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("EIGHT", true);
        settle();
        TextView hit = ((RecyclerView) screen.findViewById(R.id.conversation)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.SMSBodyText);
        StyleSpan[] marks = ((Spanned) hit.getText()).getSpans(0, hit.length(), StyleSpan.class);
        assertEquals(1, marks.length);
        assertEquals("eight", hit.getText().subSequence(((Spanned) hit.getText()).getSpanStart(marks[0]), ((Spanned) hit.getText()).getSpanEnd(marks[0])).toString());

        screen.findViewById(R.id.sub_view).performClick();
        assertEquals(-2, prefs.getInt("pref_key_sub_id", 0));
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("From my other number");
        screen.findViewById(R.id.sendButton).performClick();
        for (int i = 0; i < 100 && StandInServer.get("twilio.sent.+15550007777").isEmpty(); i++) settle();
        assertEquals(List.of("5550100|From my other number"), StandInServer.get("twilio.sent.+15550007777"));
        screen.findViewById(R.id.sub_view).performClick();
        assertEquals(-1, prefs.getInt("pref_key_sub_id", 0));

        shadowOf(screen).clickMenuItem(R.id.menu_block_conversation);
        for (int i = 0; i < 100 && !DataSource.INSTANCE.getConversation(app, thread).getBlocked(); i++) settle();
        assertTrue(DataSource.INSTANCE.getConversation(app, thread).getBlocked());
        assertTrue(BlockedConversationHelper.isConversationBlocked(PreferenceManager.getDefaultSharedPreferences(app), thread));
    }

    /** A picture picked from the gallery shows in the composer and goes out as MMS; expiring and disappearing texts carry their markers. */
    @Test
    public void aPickedPictureGoesAsMmsAndTimedTextsCarryTheirMarkers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File picture = new File(app.getCacheDir(), "sunset.png");
        Files.write(picture.toPath(), new byte[]{7, 8, 9});
        MessageListActivity screen = openThread(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        screen.findViewById(R.id.galleryButton).performClick();
        ShadowActivity.IntentForResult pickPicture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pickPicture.intent.getAction());
        shadowOf(screen).receiveResult(pickPicture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        RecyclerView parts = screen.findViewById(R.id.imageLayout);
        assertEquals(1, parts.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, parts.getVisibility());
        screen.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(0, parts.getAdapter().getItemCount());
        assertEquals("image/png", DataSource.INSTANCE.getLatestMessage(app, thread).getMimeType());
        try (Cursor part = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"ct"}, "ct = 'image/png'", null, null)) {
            assertEquals(1, part.getCount());
        }

        screen.findViewById(R.id.sendButton).performLongClick();
        settle();
        String[] sent = new String[2];
        for (int i = 0; i < 2; i++) {
            ((RadioGroup) screen.findViewById(R.id.messageTypeRadioGroup)).check(101 + i); // expiring, disappearing
            ((Spinner) screen.findViewById(R.id.relative_time_spinner)).setSelection(2 + i); // in 30 s, in 1 min
            settle();
            ((EditText) screen.findViewById(R.id.messageEditText)).setText("Gone soon");
            screen.findViewById(R.id.sendButton).performClick();
            settle();
            sent[i] = String.join("", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getParts());
        }
        assertEquals("Gone soon [Expire] 30000", sent[0]);
        assertEquals("Gone soon [Disappearing] 60000", sent[1]);
        assertEquals(Message.TYPE_DISAPPEARING, DataSource.INSTANCE.getLatestMessage(app, thread).getType());
    }

    /** A voice clip in the thread plays in its row, the seek bar following, and pauses. */
    @Test
    public void aVoiceClipPlaysInItsRowAndPauses() {
        Application app = RuntimeEnvironment.getApplication();
        Uri clip = Uri.parse("file:///sdcard/clip.m4a");
        ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(app, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "83500");
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(83500, 0));
        Message voice = text(clip.toString(), 3000, Message.TYPE_RECEIVED);
        voice.setMimeType("audio/mp4");
        MessageListActivity screen = openThread(app, voice);
        View row = ((RecyclerView) screen.findViewById(R.id.conversation)).findViewHolderForAdapterPosition(2).itemView;
        SeekBar seek = row.findViewById(R.id.audio_playtime);
        assertEquals("01:23", ((TextView) row.findViewById(R.id.audio_duration)).getText().toString());

        row.findViewById(R.id.audio_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_pause).getVisibility());
        assertTrue(seek.getProgress() >= 1900);
        row.findViewById(R.id.audio_pause).performClick();
        int at = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(at, seek.getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_play).getVisibility());
    }

    /** Text typed in the thread's composer and sent goes out through SmsManager, is stored as sent and shows. */
    @Test
    public void textTypedAndSentIsSentStoredAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        MessageListActivity screen = openThread(app);
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("On my way");
        screen.findViewById(R.id.sendButton).performClick();
        settle();

        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("On my way", String.join("", sent.getParts()));
        Message stored = DataSource.INSTANCE.getLatestMessage(app, thread);
        assertEquals("On my way", stored.getData());
        assertEquals(Message.TYPE_SENDING, stored.getType());
        RecyclerView rows = screen.findViewById(R.id.conversation);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());

        // the carrier's OK reaches the app's row as it reaches the phone's
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && DataSource.INSTANCE.getMessage(app, stored.getId()).getType() == Message.TYPE_SENDING; i++) settle();
        assertEquals(Message.TYPE_SENT, DataSource.INSTANCE.getMessage(app, stored.getId()).getType());
    }

    /** A direct-share target (ContactShareChooserService, named on the activity that takes shared text) opens its thread with the text in the composer. */
    @Test
    public void aDirectShareTargetOpensItsThreadWithTheSharedText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openThread(app);
        android.content.pm.ActivityInfo sharing = app.getPackageManager().getActivityInfo(new android.content.ComponentName(app,
                CreateMessageActivity.class), android.content.pm.PackageManager.GET_META_DATA);
        assertEquals(".messaging.service.ContactShareChooserService", sharing.metaData.getString("android.service.chooser.chooser_target_service"));
        Intent target = new Intent(Intent.ACTION_SEND).setClass(app, MessageListActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra("conversation_id", thread); // as the service's target opens it
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, target).setup().get();
        settle();
        assertEquals(thread, ((MessageListFragment) screen.getFragment()).getConversationId());
        assertEquals("Look at this", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
    }

    /** A message given a delay in the advanced panel is stored as scheduled, waits for its alarm, then goes. */
    @Test
    public void aScheduledMessageGetsItsAlarmInsteadOfGoingNow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        MessageListActivity screen = openThread(app);
        screen.findViewById(R.id.sendButton).performLongClick();
        settle();
        ((Spinner) screen.findViewById(R.id.relative_time_spinner)).setSelection(1); // in 5 seconds
        settle();
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Happy birthday!");
        screen.findViewById(R.id.sendButton).performClick();
        settle();

        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());
        Message stored = DataSource.INSTANCE.getLatestMessage(app, thread);
        assertEquals("Happy birthday!", stored.getData());
        assertEquals(Message.TYPE_SCHEDULED, stored.getType());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= android.os.SystemClock.elapsedRealtime() + 4_000);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduledMessageReceiver.class.getName(), fires.getComponent().getClassName());
        assertEquals(stored.getId(), fires.getLongExtra(ScheduledMessageReceiver.NOTIFICATION_ID, -1));

        // the receiver sends what is due by the wall clock (within 2 s), so the test waits those 3 s
        Thread.sleep(3_100);
        com.zenrilor.messaging.common.CAPreferences.setBoolean(com.zenrilor.messaging.enums.CAPreference.IS_DATABASE_SYNCED, true);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        for (int i = 0; i < 100 && shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams() == null; i++) settle();
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("Happy birthday!", String.join("", sent.getParts()));
        assertEquals(Message.TYPE_SENT, DataSource.INSTANCE.getMessage(app, stored.getId()).getType());
    }

    /** The map sheet opened from the composer lists the places near the phone; the one picked goes into the message as its link, its coordinates as given. */
    @Test
    public void aPlacePickedOnTheMapSheetGoesIntoTheMessageAsItsLink() throws Exception {
        MessageListActivity screen = openMapSheet();
        confirmPlace((MapFragment) screen.getSupportFragmentManager().findFragmentByTag("map"));
        for (int i = 0; i < 100 && ((EditText) screen.findViewById(R.id.messageEditText)).length() == 0; i++) settle();

        String link = ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString();
        assertTrue(link, link.contains("40.7484") && link.contains("-73.9881") && !link.contains("-73.98810"));
    }

    /** A map sheet the system rebuilds (without newInstance) hands a place confirmed there to no composer that opened an earlier sheet. */
    @Test
    public void aRebuiltMapSheetHandsItsPlaceToNoEarlierComposer() throws Exception {
        MessageListActivity screen = openMapSheet();
        ((MapFragment) screen.getSupportFragmentManager().findFragmentByTag("map")).requireView().findViewById(R.id.iv_back).performClick();
        settle();
        MapFragment sheet = new MapFragment();
        sheet.show(screen.getSupportFragmentManager(), "rebuilt");
        settle();
        confirmPlace(sheet);
        for (int i = 0; i < 5; i++) settle();
        assertEquals("", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
    }

    /** Opens a thread and, with the location allowed, its composer's map sheet. */
    private MessageListActivity openMapSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessageListActivity screen = openThread(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.locationButton).performClick();
        settle();
        return screen;
    }

    /** Picks the place near the phone on the map sheet and confirms it. */
    private void confirmPlace(MapFragment sheet) {
        RecyclerView places = sheet.requireView().findViewById(R.id.places_list_recycler_view);
        sheet.mAdapter.swapPlaces(new java.util.ArrayList<>(java.util.List.of(new com.google.android.libraries.places.api.model.Place(
                null, "Empire State Building", "20 W 34th St, New York", new LatLng(40.7484, -73.9881))))); // as the places near the phone come
        for (int i = 0; i < 100 && places.getChildCount() == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        places.getChildAt(0).performClick();
        settle();
        sheet.requireView().findViewById(R.id.iv_tick).performClick();
    }

    /** An attachment holder of the composer, reused for an audio part and then a video, keeps neither the video's tap nor the audio's tint (the picture decoder's native library is not here). */
    @Test
    public void aReusedAttachmentHolderKeepsNeitherTheEarlierTapNorTint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PartAdapter.AttachmentHolder holder = new PartAdapter(new java.util.ArrayList<>()).onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        holder.bindThumbnail(new com.klinker.android.send_message.Message.Part(new byte[]{7, 8, 9}, "video/mp4", "clip.mp4"));
        holder.bindThumbnail(new com.klinker.android.send_message.Message.Part(new byte[]{1, 2}, "audio/mp4", "clip.m4a"));
        holder.imageView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        holder.bindThumbnail(new com.klinker.android.send_message.Message.Part(new byte[]{7, 8, 9}, "video/mp4", "clip.mp4"));
        assertNull(holder.imageView.getColorFilter());
    }

    /** A video's frame that finishes loading after its attachment holder is reused for an audio clip leaves the clip's icon shown. */
    @Test
    public void aLateVideoFrameDoesNotReplaceTheReusedHoldersPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PartAdapter.AttachmentHolder holder = new PartAdapter(new java.util.ArrayList<>()).onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        holder.bindThumbnail(new com.klinker.android.send_message.Message.Part(new byte[]{7, 8, 9}, "video/mp4", "clip.mp4"));
        holder.bindThumbnail(new com.klinker.android.send_message.Message.Part(new byte[]{1, 2}, "audio/mp4", "clip.m4a"));
        android.graphics.drawable.Drawable icon = holder.imageView.getDrawable();
        for (int i = 0; i < 20; i++) settle();
        assertSame(icon, holder.imageView.getDrawable());
    }
}
