// Stand-in for the Google Maps Android API's SupportStreetViewPanoramaFragment: its view is an
// empty FrameLayout and it hands out one StreetViewPanorama once that view exists.
package com.google.android.gms.maps;

public class SupportStreetViewPanoramaFragment extends ViewReadyFragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public SupportStreetViewPanoramaFragment() {}

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        whenViewReady(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
