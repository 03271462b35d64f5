/*
 * Moves a map marker smoothly from its current position to a target over one second, and starts a
 * task that refreshes the marker's bitmap at the same time. A Runnable reposts itself on a Handler
 * every 16 ms and each time places the marker at an eased point between start and target. On the
 * last frame it sets the marker's visibility from hideMarker.
 */
package com.torrano.utilities;

import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torrano.entities.Vehicle;
import com.torrano.tasks.MarkerBitmapAsyncTask;

public class MapHelper {

    public static void animateMarker(final Fragment context,
                                     final Marker marker,
                                     final LatLng toPosition,
                                     final Vehicle vehicle,
                                     final boolean hideMarker) {

        final LatLng startPosition = marker.getPosition();
        // Handler binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread, where every frame then runs.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        final float durationInMs = 1000;

        // With either position missing, the method returns before the bitmap task starts, so
        // neither the icon nor the visibility changes.
        if (startPosition == null || toPosition == null)
            return;

        final LatLngInterpolator.Linear latLngInterpolator = new LatLngInterpolator.Linear();

        // The task runs alongside the movement and is not awaited.
        new MarkerBitmapAsyncTask(context, marker, vehicle).execute();

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // t runs from 0 to 1, e.g. elapsed 1008 ms gives t = 1, which ends the loop at the
                // target.
                t = Math.min(1, elapsed / durationInMs);
                // AccelerateDecelerateInterpolator eases progress: t = 0.5 stays 0.5, while t =
                // 0.25 gives about 0.15, so the marker starts and ends slowly.
                v = interpolator.getInterpolation(t);

                // Each frame computes from the fixed start position rather than the last frame's,
                // so a late frame does not add up error.
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, toPosition));

                // Repeat till progress is complete.
                if (t < 1)
                    handler.postDelayed(this, 16);
                else
                    marker.setVisible(!hideMarker);
            }
        });
    }
}
