// Stand-in for the Google Maps Android API's StreetViewPanorama: keeps the position it is given;
// shows nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private StreetViewPanoramaLocation location;

    StreetViewPanorama() {}

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
    }

    /**
     * Null until setPosition is called.
     */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
