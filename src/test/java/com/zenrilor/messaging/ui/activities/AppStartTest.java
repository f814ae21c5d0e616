/*
 * Starts the app as the manifest declares it and follows the launch path. With the welcome and
 * default-SMS steps marked done in CAPreferences, SplashActivity starts MainActivity and finishes,
 * and MainActivity then builds its label tabs. The second test sets no preference and sees
 * MainActivity send the user to WelcomeActivity instead. Under the paused looper nothing posted
 * runs until the test idles it.
 */
package com.zenrilor.messaging.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app from the manifest, the splash, then the main screen with its label tabs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest {

    @Test
    public void splashOpensTheMainScreenWithTheLabelTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MessagingApp);
        // Both flags are set before the splash is built, so it takes the path to MainActivity
        // instead of the welcome or default-SMS screens that other tests reach.
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling two seconds of looper time runs whatever the splash posted within that span,
        // including the start of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty idles of 250 ms each give the main screen five seconds of looper time to load its
        // tabs.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(main.getSlidingTabsFragment());
        TabLayout tabs = main.findViewById(R.id.folder_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        // The tab names serve only as the failure message; the condition asks for at least two
        // tabs.
        assertTrue(names.toString(), tabs.getTabCount() >= 2);
    }

    /** A first launch shows the welcome pages before the main screen is used. */
    @Test
    public void aFirstLaunchOpensTheWelcomePages() {
        // Unlike the first test, this one sets no preference before building the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
