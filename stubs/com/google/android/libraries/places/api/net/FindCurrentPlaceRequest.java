/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FindCurrentPlaceRequest {
    private final List<Place.Field> fields;

    private FindCurrentPlaceRequest(List<Place.Field> fields) {
        this.fields = fields;
    }

    public static FindCurrentPlaceRequest newInstance(List<Place.Field> fields) {
        return new FindCurrentPlaceRequest(fields);
    }

    public List<Place.Field> getPlaceFields() {
        return fields;
    }
}
