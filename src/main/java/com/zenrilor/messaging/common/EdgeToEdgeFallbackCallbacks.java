/*
 * From API 35 up, pads each activity's content view by the insets of the system bars and the
 * keyboard. It is registered as activity lifecycle callbacks and acts only in
 * onActivityPostCreated; every other callback is empty.
 */
package com.zenrilor.messaging.common;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * From Android 15 every window is drawn edge to edge. The app's screens were laid out for windows
 * that stop at the system bars, so each activity's content gets the bars' insets as padding.
 */
public class EdgeToEdgeFallbackCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        // Below API 35 no inset listener is installed and the layout is left as it is.
        if (Build.VERSION.SDK_INT < 35) return;
        // Post-created runs after the activity's onCreate, so its content view is already in
        // place.
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // The keyboard's inset is included, so the bottom padding grows to the keyboard's
            // height while it is open.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming stops the insets at the content view, so child views do not pad for the
            // bars a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
