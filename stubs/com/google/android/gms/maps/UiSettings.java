/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by any registry
 * here): a plain map that holds its camera, markers and listeners; nothing is drawn from tiles.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * This starts false here; on the real map the my-location button is enabled by default.
     */
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
