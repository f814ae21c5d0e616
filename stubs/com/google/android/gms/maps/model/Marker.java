/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by any registry
 * here): a plain map that holds its camera, markers and listeners; nothing is drawn from tiles.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        owner.remove(this);
    }
}
