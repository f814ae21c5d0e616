/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places, not served by any registry
 * here): places come from the platform Geocoder (and the last known location), so a device without a
 * geocoder finds none; places carry no photos.
 */
package com.google.android.libraries.places.api.model;

public final class PlaceLikelihood {
    private final Place place;
    private final double likelihood;

    public PlaceLikelihood(Place place, double likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() {
        return place;
    }

    public double getLikelihood() {
        return likelihood;
    }
}
