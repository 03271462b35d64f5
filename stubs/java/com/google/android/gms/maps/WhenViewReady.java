// Part of the Google Maps Android API stand-in: runs callbacks once a fragment has its view,
// as the map and Street View fragments' get...Async methods do.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

final class WhenViewReady {
    private final List<Runnable> pending = new ArrayList<>();

    /**
     * Runs the callback now if the fragment has its view, else keeps it for viewCreated.
     */
    void run(Fragment fragment, Runnable callback) {
        if (fragment.getView() != null) {
            callback.run();
        } else {
            pending.add(callback);
        }
    }

    /**
     * Called from the fragment's onViewCreated.
     */
    void viewCreated() {
        List<Runnable> ready = new ArrayList<>(pending);
        pending.clear();
        for (Runnable callback : ready) {
            callback.run();
        }
    }
}
