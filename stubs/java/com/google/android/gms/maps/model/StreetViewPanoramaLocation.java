// Stand-in for the Google Maps Android API's StreetViewPanoramaLocation: where the panorama is.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
