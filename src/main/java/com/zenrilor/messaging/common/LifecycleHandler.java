/*
 * Keeps two process-wide counters fed by every activity's lifecycle callbacks. started rises on
 * start and falls on stop, and resumed rises on resume and falls on pause. The static queries read
 * them, so any class can ask whether an app screen is visible or in front.
 */
package com.zenrilor.messaging.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started and resumed activities (MessagingApp registers it), so the app can tell
 * whether one of its screens is on view, for example before it shows a quick-reply pop-up.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int started;

    /** True while one of the app's activities is started (visible). */
    public static boolean isApplicationVisible() {
        // When going from screen A to B, B starts before A stops, so this stays above zero during
        // the switch.
        return started > 0;
    }

    /** True while one of the app's activities is resumed (in front). */
    public static boolean isApplicationInForeground() {
        // Unlike started, this briefly drops to zero between screens, because A pauses before B
        // resumes.
        return resumed > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        --resumed;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --started;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
