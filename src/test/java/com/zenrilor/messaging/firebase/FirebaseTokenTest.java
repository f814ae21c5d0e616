/*
 * Tests, under Robolectric, how the device's messaging token reaches the server: first by handling
 * a new-token intent directly, then through the services the main screen starts. Before each test,
 * setUp starts StandInServer, signs a user in through the helper shared with
 * CFirebaseMessagingServiceTest, and sets the welcome and default-SMS preferences to true. The
 * main-screen tests build MainActivity, take the service intent it queued, and run that service by
 * hand. Because that service's work finishes asynchronously, these tests poll with waitFor until
 * its result shows on the server or in the started-service queue.
 */
package com.zenrilor.messaging.firebase;

import static com.zenrilor.messaging.firebase.CFirebaseMessagingServiceTest.signIn;
import static com.zenrilor.messaging.firebase.CFirebaseMessagingServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.service.FirebaseTokenUpdateCheckService;
import com.zenrilor.messaging.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

/** The messaging token: registered with the server when it is new, checked and replaced from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTokenTest {
    Application app;
    CUser me;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        me = signIn(app);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);
    }

    /**
     * Returns the newest entry the server stored under "token:" plus the user id, or null when
     * none was stored, so earlier registrations never affect a comparison.
     */
    String lastServerToken() {
        List<String> tokens = StandInServer.get("token:" + me.getUserID());
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    /** Starts the service the main screen starts, as the system would. */
    Intent startedByMainScreen() {
        // setup() takes the activity through create, start and resume; getNextStartedService then
        // removes and returns the oldest queued service intent, so anything started earlier in the
        // same test would come back first.
        Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void newTokenIsRegisteredWithTheServerAndItsTopic() {
        // Set to true first so the check after the intent proves that handling a new token clears
        // it.
        CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, true);
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        // handleIntent with ACTION_NEW_TOKEN makes the Firebase base class pass EXTRA_TOKEN to
        // onNewToken, the path the library takes when it issues a token.
        Robolectric.setupService(CFirebaseMessagingService.class).handleIntent(
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "tok-1"));
        assertEquals("tok-1", lastServerToken());
        assertFalse(CAPreferences.getBoolean(CAPreference.TOKEN_SYNC_FAILED));
        // The token must also be stored under the "firebase_token:" key built from the other test
        // class's HASH.
        assertTrue(StandInServer.get("firebase_token:" + CFirebaseMessagingServiceTest.HASH).contains("tok-1"));
        // Firebase Messaging's own preferences must hold exactly one topic entry after
        // registration.
        assertEquals(1, app.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", null).size());
    }

    @Test
    public void mainScreenSendsTheDevicesToken() {
        Intent started = startedByMainScreen();
        assertEquals(FirebaseTokenUpdateCheckService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the queued intent with no flags and start id 1, after
        // create() as the system would.
        Robolectric.buildService(FirebaseTokenUpdateCheckService.class, started).create().startCommand(0, 1);
        waitFor(() -> lastServerToken() != null);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), lastServerToken());
    }

    @Test
    public void aRefusedTokenIsReplacedByANewOne() {
        // Captured before the flow so the replacement token can be shown to differ.
        String old = FirebaseMessaging.getInstance().getToken().getResult();
        // Empties the queue so the next started service is the one this main-screen launch picks.
        shadowOf(app).clearStartedServices();
        // With the sync-failed flag set, the main screen starts DeleteTokenService instead of the
        // update check.
        CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, true);
        Intent started = startedByMainScreen();
        assertEquals(DeleteTokenService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeleteTokenService.class, started).create().startCommand(0, 1);
        // Deletion completes asynchronously and ends by starting a new-token intent, so the queue
        // is polled until one appears.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent fresh = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseMessagingService.ACTION_NEW_TOKEN, fresh.getAction());
        assertNotEquals(old, fresh.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN));
        // The stored token is left as an empty string, not removed; a null default would fail this
        // equality.
        assertEquals("", app.getSharedPreferences("crushh-data-messaging-pref", 0).getString("fcm_token", null));
    }
}
