/*
 * Reads a position from the launching intent and gives it to the panorama fragment once the
 * fragment reports its panorama ready. The position is kept in a final local so that the callback
 * can still use it after onCreate has returned.
 */
package com.torrano.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torrano.R;

/**
 * Shows the street-view panorama at the "latitude" and "longitude" extras.
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        // A missing extra falls back to 0, so an intent without coordinates opens the panorama at
        // latitude 0, longitude 0.
        final LatLng position = new LatLng(getIntent().getDoubleExtra("latitude", 0),
                getIntent().getDoubleExtra("longitude", 0));

        // The fragment comes from the layout under this id, so setContentView has to run before
        // this lookup.
        SupportStreetViewPanoramaFragment panoramaFragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        panoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                panorama.setPosition(position);
            }
        });
    }
}
