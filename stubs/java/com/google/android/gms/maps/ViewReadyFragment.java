// Part of the Google Maps Android API stand-in: what the map and Street View fragments share.
// Their view is an empty FrameLayout, and their get...Async callbacks run once it exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

abstract class ViewReadyFragment extends Fragment {
    private final List<Runnable> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Runnable> ready = new ArrayList<>(pending);
        pending.clear();
        for (Runnable callback : ready) {
            callback.run();
        }
    }

    /**
     * Runs the callback now if the fragment has its view, else from onViewCreated.
     */
    void whenViewReady(Runnable callback) {
        if (getView() != null) {
            callback.run();
        } else {
            pending.add(callback);
        }
    }
}
