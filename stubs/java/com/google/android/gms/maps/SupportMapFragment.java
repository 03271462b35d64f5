// Stand-in for the Google Maps Android API's SupportMapFragment: its view is an empty FrameLayout
// and it hands out one GoogleMap once that view exists, later, from the main thread's queue, as the
// real map arrives.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class SupportMapFragment extends ViewReadyFragment {
    private GoogleMap map;

    public SupportMapFragment() {}

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap((FrameLayout) view);
        } else {
            map.setView((FrameLayout) view);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        whenViewReady(() -> new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map)));
    }
}
