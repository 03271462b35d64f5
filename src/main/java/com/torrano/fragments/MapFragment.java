/*
 * Shows the host activity's vehicle list as markers on a Google map held in a child map fragment,
 * and keeps those markers in step with that list. The list lives behind mPropInterface: the filter
 * and following activities, saved state and the "onProxyDataReceived" broadcast all write it back
 * through setVehicles before reloadMapVehicleData redraws. Markers are built off the main thread
 * by MarkerBitmapAsyncTask, tracked per serial number in markerTasks, and recorded in
 * vehicleMarkers once delivered. The broadcast receiver and background vehicle updates are active
 * only between tabSelected and tabUnselected, which onResume and onPause call for the visible tab.
 */
package com.torrano.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrano.R;
import com.torrano.activities.MainActivity;
import com.torrano.activities.VehicleDetailsActivity;
import com.torrano.activities.VehicleFilterActivity;
import com.torrano.activities.VehicleFollowingActivity;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.interfaces.MainPropertiesAccessorsInterface;
import com.torrano.interfaces.TabFragment;
import com.torrano.interfaces.TabFragmentInterface;
import com.torrano.managers.PreferencesManager;
import com.torrano.managers.VehicleDataManager;
import com.torrano.tasks.MarkerBitmapAsyncTask;
import com.torrano.utilities.MapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@TabFragment(drawable = R.drawable.footer_map, title = "Map")
public class MapFragment extends Fragment implements TabFragmentInterface, GoogleMap.OnInfoWindowClickListener {
    /**
     * Tag under which the child map fragment is added, so onViewCreated can find and reuse it
     * after recreation instead of adding a second one.
     */
    private static final String mapFragmentTag = "MAP";

    /**
     * Set by setMapRegionForVehicles, and true there whenever the vehicle list is non-empty.
     */
    boolean vehiclesToDisplay = false;
    /**
     * Request codes that tell the two activity results apart in onActivityResult.
     */
    private static final int REQUEST_FOLLOWING_CODE = 777;
    public static final int REQUEST_FILTER_CODE = 999;

    /**
     * Null until onMapReady delivers the map; every method that touches the map checks it first.
     */
    private GoogleMap mMap;
    /**
     * True when the next reload should fit the camera to all shown vehicles. It is cleared after a
     * successful fit and when a follow request is cancelled.
     */
    private boolean needRefreshBounds = true;
    /**
     * Maps each marker on the map to its vehicle. Finding the marker for a given vehicle is a
     * linear scan over the keys using Vehicle.equals.
     */
    private HashMap<Marker, Vehicle> vehicleMarkers;
    /**
     * True while a vehicle is followed; while it is set, setMapRegionForVehicles does nothing and
     * the following bar is shown.
     */
    private boolean isFollowing;
    private TextView labelFollowing;
    private ToggleButton followingButton;
    private MainPropertiesAccessorsInterface mPropInterface;
    /**
     * Returned by isTabSelectedCalled; the broadcast receiver ignores vehicle updates while it is
     * false.
     */
    private boolean isTabSelectedCalled;

    /**
     * Marker tasks keyed by device serial number. An entry stops createVehicleMarker from starting
     * a second task for the same vehicle until deliverMarker removes it.
     */
    HashMap<String, MarkerBitmapAsyncTask> markerTasks = new HashMap<>();
/*
   Mandatory constructor for instantiating the fragment.
 */
    public MapFragment() {}

    /**
     * The arguments bundle is empty; it is set so the fragment has arguments after recreation.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Reuses the map fragment the child manager kept across recreation, and adds a new one
        // only when the tag is not found.
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag(mapFragmentTag);
        if (mapFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            ft.replace(R.id.map, mapFragment, mapFragmentTag);
            ft.commit();
        }

        // Runs once the map is ready. It configures the map, then reloads markers only if
        // onViewStateRestored has already run. Otherwise markers appear on the next vehicle
        // broadcast or tabSelected.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                setUpMapIfNeeded();
                if (isFragmentStateRestored) {
                    reloadMapVehicleData();
                }
            }
        });

        followingButton = (ToggleButton) view.findViewById(R.id.FolovingButton);
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not following, opens the picker with the current list, and the choice comes
                // back under REQUEST_FOLLOWING_CODE. When following, clears the flag on each
                // vehicle from getVehicles and hides the following bar.
                if (!isFollowing) {
                    final Intent intent = new Intent(getContext(), VehicleFollowingActivity.class);
                    intent.putParcelableArrayListExtra("vehicles", getVehicles());
                    startActivityForResult(intent, REQUEST_FOLLOWING_CODE);
                } else {
                    isFollowing = false;
                    ArrayList<Vehicle> vehicles = getVehicles();
                    int vehicleCount = vehicles.size();
                    for (int i = 0; i < vehicleCount; i++) {
                        final Vehicle vehicle = vehicles.get(i);
                        vehicle.setIsFollowing(false);
                    }
                    setFollowingLayout();
                }
            }
        });

        // The filter, title and logout views may be absent from the layout, hence the null checks.
        Button filterButton = (Button) view.findViewById(R.id.action_filter);
        if (filterButton != null) {
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getContext(), VehicleFilterActivity.class);
                    intent.putParcelableArrayListExtra("vehicles", getVehicles());
                    startActivityForResult(intent, REQUEST_FILTER_CODE);
                }
            });
        }

        TextView textView = (TextView) view.findViewById(R.id.menu_title);
        if (textView != null) textView.setText("Map");

        Button logoutButton = (Button) view.findViewById(R.id.action_logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).logout();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MapFragment", "onCreate");
        setHasOptionsMenu(true);
        // Created here, before any view exists, so the map exists before onMapReady or a broadcast
        // can use it.
        vehicleMarkers = new HashMap<>();
        needRefreshBounds = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both requests return the edited list under "vehicles", and it replaces the host's list.
        switch (requestCode) {
            case REQUEST_FILTER_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<Vehicle> vehicles = data.getParcelableArrayListExtra("vehicles");
                    setVehicles(vehicles);
                    // Fits the camera to the filtered set; while following this does nothing.
                    setMapRegionForVehicles();
                }
                break;
            case REQUEST_FOLLOWING_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<Vehicle> vehicles = data.getParcelableArrayListExtra("vehicles");
                    setVehicles(vehicles);
                    // The first vehicle flagged as following wins. For [A, B(following), C] the
                    // camera moves to B and the loop stops.
                    int vehicleCount = vehicles.size();
                    for (int i = 0; i < vehicleCount; i++) {
                        final Vehicle vehicle = vehicles.get(i);
                        if (vehicle.isFollowing()) {
                            isFollowing = true;
                            needRefreshBounds = true;
                            // Zoom 80 is beyond the map's range, so the camera goes to the closest
                            // zoom level the map allows.
                            // A map that is not ready yet centres on the vehicle when its marker
                            // is delivered.
                            if (mMap != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(vehicle.getLatitude(),
                                        vehicle.getLongitude()), 80));
                            }
                            Log.i("following", "zoom");
                            break;
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A ToggleButton flips its own state when tapped, so a cancelled picker
                    // toggles it back and the following state is reset.
                    followingButton.toggle();
                    isFollowing = false;
                    // False keeps the current camera on the next reload instead of refitting.
                    needRefreshBounds = false;
                    setFollowingLayout();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the following bar, which may have changed while another activity was in front.
        setFollowingLayout();

        // Only the tab the user sees registers the receiver and turns on background updates.
        if (getUserVisibleHint()) {
            tabSelected();
        }
    }

    @Override
    public void onPause() {
        // Only running tasks are cancelled. Pending or finished ones are just dropped from the
        // map, which lets the next reload start new tasks for those vehicles.
        clearMarkerTasks();

        if (getUserVisibleHint()) {
            tabUnselected();
        }

        super.onPause();
    }

    private void clearMarkerTasks() {
        for (MarkerBitmapAsyncTask task : markerTasks.values()) {
            if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
            }
        }
        markerTasks.clear();
    }

    private void setUpMapIfNeeded() {
        if (mMap != null) {
            try {
                // If initialization throws, the map is left without listeners or adapter and the
                // method returns.
                MapsInitializer.initialize(getContext());
            } catch (Exception e) {
                Log.e("setUpMapIfNeeded", "Have GoogleMap but then error", e);
                return;
            }
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            // Info window taps go to onInfoWindowClick, and windows are drawn by
            // CustomInfoWindowAdapter.
            mMap.setOnInfoWindowClickListener(this);
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
            checkTypeMap();
        }
    }

    /**
     * Brings the map type in line with the hybrid preference, setting it only when it differs;
     * called on setup and on each tabSelected.
     */
    private void checkTypeMap() {
        if (mMap != null) {
            if (PreferencesManager.getInstance().isHybridView()) {
                if (mMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            } else if (!PreferencesManager.getInstance().isHybridView()) {
                if (mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        }
    }

    /**
     * Runs in three passes: an optional camera fit, then an update or create for each vehicle,
     * then removal of markers whose vehicle has left the list.
     */
    private void reloadMapVehicleData() {
        if (mMap != null) {
            if (needRefreshBounds) {
                setMapRegionForVehicles();
            }
            ArrayList<Vehicle> vehicles = getVehicles();
            int vehicleCount = vehicles.size();
            for (int i = 0; i < vehicleCount; i++) {
                final Vehicle vehicle = vehicles.get(i);
                // A vehicle counts as marked when an equal vehicle is a value in vehicleMarkers.
                // Its marker is then found by scanning the keys, and the entry is refreshed with
                // the new vehicle object.
                if (vehicleMarkers.containsValue(vehicle)) {
                    LatLng newPos = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());
                    Marker marker = null;
                    for (Marker m : vehicleMarkers.keySet()) {
                        if (vehicleMarkers.get(m).equals(vehicle)) {
                            marker = m;
                            break;
                        }
                    }
                    vehicleMarkers.put(marker, vehicle);
                    // A vehicle that is no longer displayed loses its marker here. A displayed one
                    // is animated to its new position, with the camera following it first if it is
                    // followed.
                    if (vehicle.isDisplayVehicleOnMap()) {
                        if (vehicle.isFollowing()) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(newPos));
                        }
                        MapHelper.animateMarker(this, marker, newPos, vehicle, false);
                    } else {
                        vehicleMarkers.remove(marker);
                        marker.remove();
                    }
                } else if (vehicle.isDisplayVehicleOnMap()) {
                    createVehicleMarker(vehicle);
                }
            }
            // Remove markers of vehicles that are no longer in the list
            final Iterator<Map.Entry<Marker, Vehicle>> i = vehicleMarkers.entrySet().iterator();
            while (i.hasNext()) {
                final Map.Entry<Marker, Vehicle> entry = i.next();
                final Vehicle markedVehicle = entry.getValue();
                // Once a match is found, contains stays true for the rest of the loop. For list
                // [A, B, C] and a marker for B: j=0 gives false, j=1 true, j=2 stays true, so the
                // marker is kept.
                boolean contains = false;
                for (int j = 0; j < vehicleCount; j++) {
                    if (contains || vehicles.get(j).equals(markedVehicle)) {
                        contains = true;
                    } else {
                        contains = false;
                    }
                }
                if (!contains) {
                    final Marker marker = entry.getKey();
                    marker.remove();
                    i.remove();
                }
            }
        }
    }

    /**
     * Builds marker options from the vehicle's name and speed text, which CustomInfoWindowAdapter
     * later shows as title and snippet.
     */
    private void createVehicleMarker(final Vehicle vehicle) {
        if (mMap != null && !markerTasks.containsKey(vehicle.getDeviceSerialNumber())) {

            final LatLng pointVehicle = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());
            final String title = vehicle.getUserSpecifiedDeviceName();
            final String subTitle = vehicle.getSpeedFromSettings();

            final MarkerOptions mo = new MarkerOptions()
                    .position(pointVehicle)
                    .title(title)
                    .snippet(subTitle);

            // The task receives this fragment, the map and the options, and hands the finished
            // marker to deliverMarker on the listener below.
            final MarkerBitmapAsyncTask vehicleTask = new MarkerBitmapAsyncTask(this, mMap, mo,
                    vehicle, new MarkerBitmapAsyncTask.onMarkerCreateListener() {
                @Override
                public void deliverMarker(Marker marker) {
                    // The marker is recorded only on delivery, so reloads before then still see
                    // the vehicle as unmarked and rely on markerTasks to avoid a duplicate.
                    vehicleMarkers.put(marker, vehicle);
                    if (vehicle.isFollowing()) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(pointVehicle));
                    }
                    // Drops the pending entry so a later reload can build a new marker if this one
                    // is removed.
                    markerTasks.remove(vehicle.getDeviceSerialNumber());
                }
            }, true);
            // Registered before execute so the serial number is blocked for the whole life of the
            // task.
            markerTasks.put(vehicle.getDeviceSerialNumber(), vehicleTask);
            vehicleTask.execute();
        }
    }

    /**
     * Fits the camera to every vehicle shown on the map, with 100 px padding. This does nothing
     * while following, so the followed vehicle stays centred, and before the map is ready, when
     * needRefreshBounds makes the first reload fit it.
     */
    private void setMapRegionForVehicles() {

        if (!isFollowing && mMap != null) {
            vehiclesToDisplay = false;
            if (getVehicles() != null && getVehicles().size() > 0) {
                final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                vehiclesToDisplay = true;
                for (int i = 0; i < getVehicles().size(); i++) {
                    Vehicle vehicle = getVehicles().get(i);
                    if (vehicle.isDisplayVehicleOnMap()) {
                        boundsBuilder.include(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                    }
                }

                // LatLngBounds.Builder.build throws IllegalStateException when no point was
                // included, i.e. when every vehicle is hidden. That case is logged, and the camera
                // and needRefreshBounds are left unchanged.
                try {
                    LatLngBounds bounds = boundsBuilder.build();

                    if (vehiclesToDisplay) {
                        Log.i("GPSMapActivity", "moveMap");
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        needRefreshBounds = false;
                    } else {
                        needRefreshBounds = true;
                    }
                } catch (IllegalStateException e) {
                    Log.i("MapFragment", e.getMessage());
                }
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Opens the details screen with the tapped marker's vehicle; markers not found in
        // vehicleMarkers are ignored.
        if (vehicleMarkers.containsKey(marker)) {
            final Intent intent = new Intent(getContext(), VehicleDetailsActivity.class);
            intent.putExtra("vehicle", vehicleMarkers.get(marker));
            startActivity(intent);
        }
    }

    /**
     * The label is looked up once and cached. Both lookups need getView to be non-null, so this
     * must run after onCreateView.
     */
    private void setFollowingLayout() {
        if (labelFollowing == null) {
            labelFollowing = (TextView) getView().findViewById(R.id.labelFollowing);
        }
        final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layoutFollowing);
        if (isFollowing) {
            layout.setVisibility(View.VISIBLE);
            final ArrayList<Vehicle> vehicles = getVehicles();
            int vehicleCount = vehicles.size();
            for (int i = 0; i < vehicleCount; i++) {
                final Vehicle vehicle = vehicles.get(i);
                if (vehicle.isFollowing()) {
                    // Shows the name of the first vehicle flagged as following.
                    labelFollowing.setText(String.format("You are following \"%s\"", vehicle.getUserSpecifiedDeviceName()));
                    break;
                }
            }
        } else {
            layout.setVisibility(View.GONE);
            labelFollowing.setText("");
        }
        layout.invalidate();
    }

    @Override
    public void tabSelected() {
        // Reloads before registering the receiver so markers match the list as soon as the tab
        // shows.
        if (mMap != null) {
            reloadMapVehicleData();
        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(proxyDataReceiver,
                new IntentFilter("onProxyDataReceived"));

        BackgroundWorkerService.setVehiclesUpdates(true);

        checkTypeMap();

        // Refreshes every snippet from getSpeedFromSettings, the same source createVehicleMarker
        // uses when building a marker.
        if (vehicleMarkers != null) {
            for (Map.Entry<Marker, Vehicle> entry : vehicleMarkers.entrySet()) {
                final Marker marker = entry.getKey();
                final Vehicle vehicle = entry.getValue();
                marker.setSnippet(vehicle.getSpeedFromSettings());
            }
        }

        isTabSelectedCalled = true;
    }

    @Override
    public void tabUnselected() {
        // Reverses each step of tabSelected and cancels marker tasks, so no broadcast or marker
        // delivery acts on a hidden tab.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(proxyDataReceiver);

        BackgroundWorkerService.setVehiclesUpdates(false);

        clearMarkerTasks();

        isTabSelectedCalled = false;
    }

    @Override
    public boolean isTabSelectedCalled() {
        return isTabSelectedCalled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list so onViewStateRestored can put it back into the host and rebuild the
        // markers.
        outState.putParcelableArrayList("vehicles", getVehicles());
    }

    /**
     * Set by onViewStateRestored and read in onMapReady to decide whether to reload markers.
     */
    boolean isFragmentStateRestored;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The saved list replaces the host list. Markers are rebuilt now if the map is ready, or
        // in onMapReady otherwise.
        if (savedInstanceState != null && savedInstanceState.containsKey("vehicles")) {
            ArrayList<Vehicle> vehicles = savedInstanceState.getParcelableArrayList("vehicles");
            setVehicles(vehicles);
            if (mMap != null) {
                reloadMapVehicleData();
            }
        }
        isFragmentStateRestored = true;
    }

    /**
     * Returns a new empty list while no host interface is attached, so callers can call size()
     * without a null check.
     */
    public ArrayList<Vehicle> getVehicles() {
        ArrayList<Vehicle> res = new ArrayList<>();
        if (mPropInterface != null) {
            res = mPropInterface.getVehicles();
        }
        return res;
    }

    /**
     * Does nothing while detached.
     */
    public void setVehicles(final ArrayList<Vehicle> vehicles) {
        if (mPropInterface != null) {
            mPropInterface.setVehicles(vehicles);
        }
    }

    private BroadcastReceiver proxyDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "loggedIn" extra counts as logged in. On logout, the status defaults to 1
            // when absent.
            final boolean loggedIn = intent.getBooleanExtra("loggedIn", true);
            if (!loggedIn) {
                final int accountStatus = intent.getIntExtra("accountStatus", 1);
                final String message = intent.getStringExtra("message");
                ((MainActivity) getActivity()).logout(accountStatus, message);
            } else {
                // Vehicle updates are ignored while the tab is not selected.
                if (isTabSelectedCalled()) {
                    ArrayList<Vehicle> newVehicles = intent.getParcelableArrayListExtra("vehicles");
                    if (newVehicles != null) {
                        // VehicleDataManager.updateVehicles gets the new and current lists before
                        // the new list replaces the host's list and the markers are redrawn.
                        VehicleDataManager.updateVehicles(newVehicles, getVehicles());
                        setVehicles(newVehicles);
                        reloadMapVehicleData();
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mPropInterface null, so getVehicles
        // returns an empty list and setVehicles does nothing.
        if (context instanceof MainPropertiesAccessorsInterface) {
            mPropInterface = (MainPropertiesAccessorsInterface) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so list access does nothing once the fragment no longer has a host.
        mPropInterface = null;
        super.onDetach();
    }

    /**
     * Draws the whole info window from the marker's title and snippet, reusing one inflated view
     * for every marker.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;

        CustomInfoWindowAdapter() {
            mWindow = getLayoutInflater(null).inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here is fine because getInfoWindow already supplies the full window,
            // so the map does not ask for contents.
            return null;
        }

        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            // A null snippet hides its row so the window shows only the title.
            if (snippet != null) {
                snippetUi.setText(snippet);
                snippetUi.setVisibility(View.VISIBLE);
            } else {
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            }
        }
    }
}
