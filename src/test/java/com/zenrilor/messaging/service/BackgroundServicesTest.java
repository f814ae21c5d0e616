/*
 * Starts each background service the way the app does (boot broadcast, push message, activity
 * launch, tags query) and then runs the queued work by hand. setUp installs fake telephony and
 * contacts providers, StandInServer and a network with internet capability. It also swaps
 * JobIntentService's per-service enqueuers for its pre-O one, so enqueued work turns up as a
 * started-service intent. work pulls that intent back, and onWorker runs onHandleWork on a
 * separate thread and waits for it. signIn and received seed the account and the inbox the
 * services read.
 */
package com.zenrilor.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.chooser.ChooserTarget;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilor.MessagingApp;
import com.zenrilor.AppTestingKt;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.EncryptUtils;
import com.zenrilor.messaging.crushh.models.Tag;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.firebase.CFirebaseMessagingService;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderEntryPoint;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.testutil.TelephonyTestProvider;

import dagger.hilt.android.EntryPointAccessors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The background services, each started where the app starts it, its work handled as JobIntentService hands it on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    Application app;

    /** The phone's contacts: Bea, starred, whose number is {@link #number}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so it carries over between tests; each test that reads contacts sets it first,
         * and it is null until set.
         */
        static String number;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, selection and order and always returns one row with the requested columns
         * filled by name: display_name gets "Bea", data1 or number gets the static number, photo
         * columns get null and every other column gets "1", which is how flags such as starred
         * come out set.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("display_name") ? "Bea" : columns[i].equals("data1") || columns[i].equals("number") ? number
                        : columns[i].startsWith("photo") ? null : "1";
            }
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        TelephonyTestProvider.install();
        // Registered under the "com.android.contacts" authority that ContactsContract URIs use, so
        // the app's contact queries reach Contacts.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Robolectric.setupContentProvider(Contacts.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given the internet capability, so connectivity checks in the app
        // see it as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // Robolectric's JobScheduler keeps no work items, and JobIntentService keeps one enqueuer per
        // service across tests: here its own pre-O enqueuer hands the work on, as the service's start
        Map<ComponentName, Object> enqueuers = enqueuers();
        // CompatWorkEnqueuer is JobIntentService's private nested class, so it is found by name
        // and built through its (Context, ComponentName) constructor made accessible.
        Constructor<?> compat = Class.forName(JobIntentService.class.getName() + "$CompatWorkEnqueuer")
                .getDeclaredConstructor(Context.class, ComponentName.class);
        compat.setAccessible(true);
        // Only these four services get the pre-O enqueuer, keyed by their ComponentName as
        // JobIntentService looks it up when work is enqueued.
        for (Class<?> service : new Class<?>[]{UnreadBadgeService.class, NotificationUpdateService.class,
                SyncContactsService.class, SyncUserCustomTags.class}) {
            enqueuers.put(new ComponentName(app, service), compat.newInstance(app, new ComponentName(app, service)));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Emptying the static map drops the enqueuers bound to this test's app, so the next test's
        // setUp puts in fresh ones.
        enqueuers().clear();
    }

    @SuppressWarnings("unchecked")
    static Map<ComponentName, Object> enqueuers() throws Exception {
        // sClassWorkEnqueuer is a static field, read with a null target; the live map is returned,
        // so put and clear act on JobIntentService itself.
        Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        field.setAccessible(true);
        return (Map<ComponentName, Object>) field.get(null);
    }

    /** The work the app queued for the service. */
    Intent work(Class<?> service) {
        // Drains started-service intents in order and returns the first for the given class;
        // intents for other services are consumed and lost along the way, and an empty queue ends
        // in AssertionError.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) return started;
        }
        throw new AssertionError("no work for " + service.getSimpleName());
    }

    /** Runs on a worker thread, as JobIntentService runs onHandleWork. */
    static void onWorker(Runnable work) throws InterruptedException {
        // join makes the call synchronous: the test continues only after the work has finished on
        // its own thread.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /**
     * Stores the number, signs in with the hashed id, sets the logged-in flag and adds an active
     * CUser; its id is hashCode masked to 0..65535, so the same hashed id always yields the same
     * user id.
     */
    void signIn(String number, String hashedId) {
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, number);
        AppTestingKt.signIn(hashedId);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        CUser me = new CUser();
        me.setUserID(hashedId.hashCode() & 0xffff);
        me.setName(number);
        me.setApiKey("key-" + hashedId);
        me.setActiveUser(1);
        new ContactsDatabase(app).addUser(me);
    }

    /**
     * Inserts an unread inbox row straight into the provider, skipping the receive path, for
     * services that count or show unread messages.
     */
    void received(String from, String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", body);
        sms.put("read", 0);
        sms.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /**
     * Collects the display titles of the tags ContactsDatabase holds for the number; the list is
     * empty when there are none.
     */
    List<String> tagTitles(String number) {
        List<String> titles = new ArrayList<>();
        for (Tag tag : new ContactsDatabase(app).getTags(number)) titles.add(tag.getDisplayTitle());
        return titles;
    }

    @Test
    public void atBootTheBadgeTheNotificationsAndTheRemindersAreSetAgain() throws Exception {
        received("+16502530131", "Lunch at noon?");
        // a launcher that shows badges
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A home activity plus a receiver for BADGE_COUNT_UPDATE is the launcher setup the app is
        // meant to find for badges.
        ComponentName home = new ComponentName("launcher.example", "launcher.example.Home");
        ComponentName badges = new ComponentName("launcher.example", "launcher.example.Badges");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(home);
        packages.addIntentFilterForActivity(home, homeFilter);
        packages.addReceiverIfNotPresent(badges);
        packages.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // a Mei reminder whose alarm is gone, as after a reboot
        MeiReminderScheduler reminders = EntryPointAccessors.fromApplication(app, MeiReminderEntryPoint.class).reminderScheduler();
        // One hour ahead, so the reminder is still due when it is rescheduled.
        long at = System.currentTimeMillis() + 3_600_000;
        onWorker(() -> reminders.schedule("boot-contact", 1, "Ana", "call Ana", at, "", true));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes the alarm it returns, leaving the reminder with no alarm
        // before the boot broadcast.
        alarms.getNextScheduledAlarm();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The reminder must come back with its original trigger time once the boot work has run.
        AppTestingKt.awaitMain(5000, () -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // work discards the intents it skips, so this order expects the badge service to have been
        // started before the notification service.
        Intent badgeWork = work(UnreadBadgeService.class), notificationWork = work(NotificationUpdateService.class);
        UnreadBadgeService badge = Robolectric.buildService(UnreadBadgeService.class, badgeWork).create().get();
        NotificationUpdateService notifications = Robolectric.buildService(NotificationUpdateService.class, notificationWork).create().get();
        onWorker(() -> badge.onHandleWork(badgeWork));
        onWorker(() -> notifications.onHandleWork(notificationWork));

        // count stays -1 unless a badge broadcast went out; the loop keeps the last one, which
        // must be 1 for the single unread message.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) count = sent.getIntExtra("badge_count", -1);
        }
        assertEquals(1, count);
        Notification shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Lunch at noon?"));
    }

    @Test
    public void aContactPushSyncsTheContactAndStoresItsServerUser() throws Exception {
        signIn("+16502530140", "SYNCUSER");
        CAPreferences.setBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED, true);
        StandInServer.put("number_of:SYNCFRIEND", "+16502530141");
        Bundle push = new Bundle();
        push.putString("type", "60");
        push.putString("targetNumber", "+16502530141");
        // onMessageReceived is called directly on a set-up service, so no Firebase delivery takes
        // part.
        Robolectric.setupService(CFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        Intent sync = work(SyncContactsService.class);
        SyncContactsService service = Robolectric.buildService(SyncContactsService.class, sync).create().get();
        onWorker(() -> service.onHandleWork(sync));
        // The stored user state appears asynchronously, so it is awaited before the DM flag is
        // checked.
        AppTestingKt.awaitMain(5000, () -> new ContactsDatabase(app).getUserStateByNumber("+16502530141").getStatus() == 1);
        assertTrue(new ContactsDatabase(app).getUserStateByNumber("+16502530141").isDMEnabled());
    }

    @Test
    public void eachLaunchSyncsTheContactsUntilTheFirstFullSyncIsDone() throws Exception {
        signIn("+16502530170", "FULLSYNC");
        CAPreferences.setBoolean(CAPreference.CONTACTS_SYNC_CONSENT_AGREED, true);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
        Contacts.number = "+16502530171";
        StandInServer.put("number_of:FULLFRIEND", "+16502530171");
        // setup drives MainActivity through create, start and resume, and the launch is what must
        // queue SyncContactsService.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent sync = work(SyncContactsService.class);
        SyncContactsService service = Robolectric.buildService(SyncContactsService.class, sync).create().get();
        onWorker(() -> service.onHandleWork(sync));
        // Asserted right after onWorker, since join waits for the sync to end; the flag lives in
        // the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("was_whole_contacts_synced_once", false));
        AppTestingKt.awaitMain(5000, () -> new ContactsDatabase(app).getUserStateByNumber("+16502530171").getStatus() == 1);
    }

    @Test
    public void theUsersOwnTagsArePostedAndReadBackFromTheServer() throws Exception {
        signIn("+16502530160", "OWNTAGS");
        UploadUtil.getAllTags(false);
        TagDataHandler.publishValues(new android.util.Pair<>("custom_tags", "Gym,Books"));
        TagDataHandler.publishValues(new android.util.Pair<>("custom_tags_redacted", "Gym"));
        // finish runs on a worker thread like the service work; right after it, nothing is stored
        // locally for the user's own number.
        onWorker(() -> TagDataHandler.finish(""));
        assertTrue(tagTitles("+16502530160").isEmpty());

        // Reading back from the server is what fills local tags; the tag listed as redacted is not
        // among them.
        TagDataHandler.getTagsForContact(null, "", () -> { }, false);
        AppTestingKt.awaitMain(5000, () -> !tagTitles("+16502530160").isEmpty());
        assertEquals(List.of("Books"), tagTitles("+16502530160"));
    }

    @Test
    public void theCustomTagsSyncLabelsTheThreadsOfTheContactsTheyWereSetOn() throws Exception {
        signIn("+16502530150", "TAGSUSER");
        Contacts.number = "+16502530151";
        received("+16502530151", "Gym later?");
        // The server key is the hash of the number in national format for the device's country, so
        // it must match what the app computes.
        String contact = EncryptUtils.hashThis(CrushhUtils.formatNumberToNational("+16502530151", MessagingApp.application.getDeviceCountryCode()));
        StandInServer.put("contact_info:TAGSUSER:" + contact, new JSONObject().put("custom_tags", "Gym").toString());

        // This query is what queues SyncUserCustomTags; work then retrieves its intent.
        onWorker(() -> UploadUtil.queryBackendForCustomTags(true));
        Intent sync = work(SyncUserCustomTags.class);
        SyncUserCustomTags service = Robolectric.buildService(SyncUserCustomTags.class, sync).create().get();
        onWorker(() -> service.onHandleWork(sync));
        AppTestingKt.awaitMain(5000, () -> tagTitles("+16502530151").contains("Gym"));
    }

    @Test
    public void directShareOffersTheStarredContactsThreads() {
        Contacts.number = "+16502530133";
        List<ChooserTarget> targets = Robolectric.setupService(ContactShareChooserService.class)
                .onGetChooserTargets(new ComponentName(app, MessageListActivity.class), new IntentFilter(Intent.ACTION_SEND));
        assertEquals("Bea", String.valueOf(targets.get(0).getTitle()));
        assertEquals(MessageListActivity.class.getName(), targets.get(0).getComponentName().getClassName());
        // The target's conversation_id must be the thread id for the contact's number, which
        // getOrCreateThreadId returns without creating a second thread.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+16502530133"), targets.get(0).getIntentExtras().getLong("conversation_id"));
    }
}
