// Stand-in for the Google Maps Android API's SupportMapFragment: its view is an empty FrameLayout
// and it hands out one GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final WhenViewReady whenViewReady = new WhenViewReady();
    private GoogleMap map;

    public SupportMapFragment() {}

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        whenViewReady.viewCreated();
    }

    /**
     * Calls back at once if the fragment has its view, otherwise from onViewCreated.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        whenViewReady.run(this, () -> callback.onMapReady(map));
    }
}
