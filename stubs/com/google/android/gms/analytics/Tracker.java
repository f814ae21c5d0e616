/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, not served here):
 * hits go to the device log (tag "GAv4") under the tracking id.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        // Hits only go to the log here and are never sent to Google Analytics, as the real tracker
        // does.
        Log.i("GAv4", trackingId + " " + hit);
    }
}
