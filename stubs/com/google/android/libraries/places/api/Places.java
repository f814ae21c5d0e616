/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        // This works even before initialize; the real createClient throws IllegalStateException
        // until Places is initialized.
        return new PlacesClient(context.getApplicationContext());
    }
}
