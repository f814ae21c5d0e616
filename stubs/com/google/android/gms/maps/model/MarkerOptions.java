/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by any registry
 * here): a plain map that holds its camera, markers and listeners; nothing is drawn from tiles.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
