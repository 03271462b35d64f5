/*
 * Robolectric tests that drive the main screen's map fragment end to end. openMapWithVehicles
 * opens the screen through TestSupport, polls once and waits until the fragment's private
 * vehicleMarkers map, read by reflection, holds three markers. Each test clicks the fragment's
 * views and catches the activity it starts. It builds that activity from the same intent, drives
 * its UI and hands its result back, either to the same screen paused and resumed or to a screen
 * rebuilt from saved state. The controller, activity and fragment fields are shared, so
 * findMapFragment must run again whenever the screen is recreated.
 */
package com.torrano.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torrano.R;
import com.torrano.TestSupport;
import com.torrano.activities.MainActivity;
import com.torrano.activities.VehicleDetailsActivity;
import com.torrano.activities.VehicleFilterActivity;
import com.torrano.activities.VehicleFollowingActivity;
import com.torrano.entities.Vehicle;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.ImagesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Replaced by returnToARecreatedScreen, after which activity and fragment still point at the
     * destroyed screen until findMapFragment runs.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapFragment fragment;

    /**
     * Keeps the last MapFragment found among the activity's fragments; if there is none, fragment
     * keeps whatever it held before.
     */
    private void findMapFragment() {
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapFragment) {
                fragment = (MapFragment) f;
            }
        }
    }

    private void openMapWithVehicles() {
        // Sets the unit to mph so the info window snippet checked below reads "V: 35 mph".
        PreferencesManager.getInstance().setSpeed("mph");
        controller = TestSupport.mainScreen();
        findMapFragment();
        TestSupport.poll();
        // Each of the three polled vehicles gets one marker, so three markers mean the poll result
        // has reached the map.
        waitFor(() -> markers().size() == 3);
    }

    @SuppressWarnings("unchecked")
    private HashMap<Marker, Vehicle> markers() {
        try {
            // Returns the fragment's own map object, so later calls see markers added or removed
            // since; renaming the field turns every call into an AssertionError.
            Field field = MapFragment.class.getDeclaredField("vehicleMarkers");
            field.setAccessible(true);
            return (HashMap<Marker, Vehicle>) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches by device name and returns null when no vehicle has it, which the tests use to check
     * that a marker was removed.
     */
    private Marker marker(String name) {
        for (Map.Entry<Marker, Vehicle> entry : markers().entrySet()) {
            if (entry.getValue().getUserSpecifiedDeviceName().equals(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("MAP");
    }

    /**
     * A lambda cannot assign a local, so the map is passed out through a one-element array; idling
     * the main looper lets getMapAsync deliver it, and null is returned if it has not.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Hands the picked result back as the system does when the user returns to the map.
     */
    private void returnFrom(Intent request, Activity screen) {
        // Pausing before the result and resuming after it follows the order the system uses when
        // the user comes back from another screen; the final idle runs whatever the result
        // handling posted.
        controller.pause();
        // The result code and data are the ones the other screen set before it finished.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAMarkerPerVehicleThatFollowsTheUpdates() {
        openMapWithVehicles();
        // The camera is expected at the middle of the bounds: latitudes -33.8688 to 51.5074 give
        // 8.8193, longitudes -74.0060 to 151.2093 give 38.60165.
        GoogleMap map = map();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        Marker truck = marker("Truck 1");
        assertEquals(new LatLng(40.7128, -74.0060), truck.getPosition());
        // A non-null drawable shows that the vehicle's marker icon can be loaded from local
        // storage.
        assertNotNull(ImagesHelper.getLocalDrawable(activity, markers().get(truck).getUserSelectedMarkerIcon()));
        // The camera fits all three vehicles.
        assertEquals(new LatLng((51.5074 - 33.8688) / 2, (151.2093 - 74.0060) / 2), map.getCameraPosition().target);

        // The info window's title and snippet views are looked up inside the SupportMapFragment's
        // view.
        truck.showInfoWindow();
        View window = mapFragment().getView();
        assertEquals("Truck 1", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("V: 35 mph", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        ((View) window.findViewById(R.id.title).getParent()).performClick();
        // Clicking the info window must start the details screen with the clicked vehicle as its
        // "vehicle" extra.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Truck 1", details.<Vehicle>getParcelableExtra("vehicle").getUserSpecifiedDeviceName());

        // Builds the update a poll would send: Truck 1 moved to latitude 41.0, and Car 3 left out.
        ArrayList<Vehicle> update = new ArrayList<>();
        for (Vehicle vehicle : activity.getVehicles()) {
            if (vehicle.getUserSpecifiedDeviceName().equals("Truck 1")) {
                vehicle.setLatitude(41.0);
            }
            if (!vehicle.getUserSpecifiedDeviceName().equals("Car 3")) {
                update.add(vehicle);
            }
        }
        // Sent under the same action name the poll results use, so the fragment handles it like a
        // real update.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("onProxyDataReceived").putParcelableArrayListExtra("vehicles", update));
        // Advances the main looper's clock two seconds, running everything posted up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, markers().size());
        assertNull(marker("Car 3"));
        // The same Marker object must have moved; a new one in its place would leave truck at the
        // old position.
        assertEquals(41.0, truck.getPosition().latitude, 0.01);

        // With hybrid view off, leaving the map tab for the settings tab and coming back must
        // switch the map to the normal type.
        PreferencesManager.getInstance().setHybridView(false);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    /**
     * Waits until the RecyclerView has laid out and bound the row at position.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void followingCentresTheMapOnThePickedVehicle() {
        openMapWithVehicles();
        // The id is spelled as it appears in the layout.
        ToggleButton button = (ToggleButton) fragment.getView().findViewById(R.id.FolovingButton);
        button.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // setup() runs the picker through create, start and resume, as the system would after the
        // started intent.
        VehicleFollowingActivity picker = Robolectric.buildActivity(VehicleFollowingActivity.class, request).setup().get();
        // Row 1 is Van 2 in the list; picking it must finish the picker at once.
        row((RecyclerView) picker.findViewById(R.id.followingList), 1).itemView.performClick();
        assertTrue(picker.isFinishing());
        returnFrom(request, picker);

        CameraPosition camera = map().getCameraPosition();
        // Following zooms to 21, the top of the map's zoom range, centred on Van 2.
        assertEquals(new LatLng(-33.8688, 151.2093), camera.target);
        assertEquals(21f, camera.zoom, 0);
        TextView banner = (TextView) fragment.getView().findViewById(R.id.labelFollowing);
        assertEquals("You are following \"Van 2\"", banner.getText().toString());

        // A second click ends following and hides its banner layout.
        button.performClick();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.layoutFollowing).getVisibility());

        // A third click opens the picker again; leaving it with back and no pick must leave the
        // button unchecked.
        button.performClick();
        request = shadowOf(activity).getNextStartedActivity();
        picker = Robolectric.buildActivity(VehicleFollowingActivity.class, request).setup().get();
        picker.findViewById(R.id.action_back).performClick();
        returnFrom(request, picker);
        assertFalse(button.isChecked());
    }

    @Test
    public void vehiclesHiddenByTheFilterLeaveTheMap() {
        openMapWithVehicles();
        fragment.getView().findViewById(R.id.action_filter).performClick();
        // The filter screen is started with the vehicle list in its intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The system refuses an intent that claims to carry file descriptors.
        assertFalse(request.hasFileDescriptors());
        VehicleFilterActivity filter = Robolectric.buildActivity(VehicleFilterActivity.class, request).setup().get();
        CheckBox all = (CheckBox) filter.findViewById(R.id.cbAll);
        // "All" starts checked because every vehicle is shown; tapping row 2, Car 3, unchecks it.
        assertTrue(all.isChecked());
        row((RecyclerView) filter.findViewById(R.id.filterList), 2).itemView.performClick();
        assertFalse(all.isChecked());
        filter.findViewById(R.id.action_back).performClick();
        returnFrom(request, filter);

        // Only Car 3 was hidden, so two markers remain.
        assertEquals(2, markers().size());
        assertNull(marker("Car 3"));
    }

    /**
     * Recreates the screen, as a rotation does while the picker is open, and hands the picked
     * result to it before its map is ready.
     */
    private void returnToARecreatedScreen(ShadowActivity.IntentForResult request, Activity screen) {
        // Saves state, destroys the screen and builds a new one from the same intent and bundle.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class, activity.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result goes in before resume, so it reaches the new screen before its map is ready.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Only after resume is the new MapFragment looked up; markers() would read the old
        // fragment before this.
        controller.resume().visible();
        findMapFragment();
    }

    @Test
    public void resultsThatArriveBeforeTheMapIsReadyAreKept() {
        openMapWithVehicles();
        fragment.getView().findViewById(R.id.action_filter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        VehicleFilterActivity filter = Robolectric.buildActivity(VehicleFilterActivity.class, request.intent).setup().get();
        row((RecyclerView) filter.findViewById(R.id.filterList), 2).itemView.performClick();
        filter.findViewById(R.id.action_back).performClick();
        returnToARecreatedScreen(request, filter);
        waitFor(() -> markers().size() == 2);
        // The expected centre is (40.7128 - 33.8688) / 2 = 3.422 latitude and (151.2093 - 74.0060)
        // / 2 = 38.60165 longitude, from Truck 1 and Van 2.
        assertNull(marker("Car 3"));
        // The camera fits the two vehicles left.
        assertEquals(new LatLng((40.7128 - 33.8688) / 2, (151.2093 - 74.0060) / 2), map().getCameraPosition().target);

        // Following is picked after the filter result, so both results must survive their own
        // recreation.
        fragment.getView().findViewById(R.id.FolovingButton).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        VehicleFollowingActivity picker = Robolectric.buildActivity(VehicleFollowingActivity.class, request.intent).setup().get();
        row((RecyclerView) picker.findViewById(R.id.followingList), 1).itemView.performClick();
        returnToARecreatedScreen(request, picker);
        waitFor(() -> markers().size() == 2);
        // After the second recreation the camera must still be on Van 2, and the banner must still
        // name it.
        assertEquals(new LatLng(-33.8688, 151.2093), map().getCameraPosition().target);
        TextView banner = (TextView) fragment.getView().findViewById(R.id.labelFollowing);
        assertEquals("You are following \"Van 2\"", banner.getText().toString());
    }
}
