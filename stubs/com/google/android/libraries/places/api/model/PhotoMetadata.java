/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.model;

public final class PhotoMetadata {
    private final String attributions;

    public PhotoMetadata(String attributions) {
        this.attributions = attributions;
    }

    public String getAttributions() {
        return attributions;
    }
}
