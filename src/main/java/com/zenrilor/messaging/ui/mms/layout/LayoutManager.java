/*
 * Captures the display size and orientation once, in a process-wide singleton. init must run
 * before getInstance, which otherwise throws IllegalStateException, and later init calls are
 * ignored. The values therefore reflect the orientation at the first init and are not refreshed
 * after rotation.
 */
package com.zenrilor.messaging.ui.mms.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The size of the MMS slide area for the screen (MessagingApp sets it up at start): the display's
 * width and height in the current orientation.
 */
public class LayoutManager {
    private static LayoutManager sInstance;

    private final int mWidth;
    private final int mHeight;
    private final boolean mLandscape;

    private LayoutManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        mLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void init(Context context) {
        // The application context is used so the singleton never holds an activity.
        if (sInstance == null) sInstance = new LayoutManager(context.getApplicationContext());
    }

    public static LayoutManager getInstance() {
        if (sInstance == null) throw new IllegalStateException("LayoutManager.init was not called");
        return sInstance;
    }
}
