/*
 * Tests IconColorReceiver's two-step handling of a launcher component. A pending-change intent
 * carrying a component class name enables that component and records the name in the default
 * shared preferences. A later ACTION_PACKAGE_CHANGED, which carries no name, starts the recorded
 * activity with the icon-color-changed extra and removes the record. The second test shows that a
 * component that is not a launcher entry is neither recorded nor acted on.
 */
package com.zenrilor.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconColorReceiverTest {
    private static final String PENDING = "com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE";
    private static final String LAUNCHER = "com.zenrilor.messaging.ui.activities.SplashActivity";

    @Test
    public void enablesLauncherComponentThenRestartsItOnPackageChange() {
        Application app = RuntimeEnvironment.getApplication();
        IconColorReceiver receiver = new IconColorReceiver();

        // First step: the component must end up enabled, and its class name must be kept under the
        // pending-start key.
        receiver.onReceive(app, new Intent(PENDING).putExtra("com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME", LAUNCHER));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LAUNCHER)));
        assertEquals(LAUNCHER, PreferenceManager.getDefaultSharedPreferences(app)
                .getString("ColorIconReceiver:pending_activity_start", null));

        // This intent carries no component, so the receiver can only start what the earlier call
        // stored; the order of the two calls matters.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_CHANGED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LAUNCHER, started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.zenrilor.messaging.extra.EXTRA_ICON_COLOR_CHANGED", false));
        // After the start, the key is cleared, so the pending start is used only once.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("ColorIconReceiver:pending_activity_start", null));
    }

    @Test
    public void ignoresComponentsThatAreNoLauncherEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // A settings activity is not a launcher entry, so the receiver records nothing for it.
        new IconColorReceiver().onReceive(app, new Intent(PENDING)
                .putExtra("com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME", "com.zenrilor.messaging.ui.settings.SettingsActivity"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("ColorIconReceiver:pending_activity_start", null));
    }
}
