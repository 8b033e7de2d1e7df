// Stand-in for Google Maps' MarkerOptions (see MapFragment).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The title is dropped here; the real MarkerOptions keeps it for the marker's info window.
     */
    public MarkerOptions title(String title) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
