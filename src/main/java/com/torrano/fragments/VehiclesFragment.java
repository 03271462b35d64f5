/*
 * Shows the host activity's vehicle list in a RecyclerView and keeps it current while its tab is
 * visible. The list itself lives in the host, reached through MainPropertiesAccessorsInterface
 * once onAttach finds it; without the host, getVehicles returns an empty list and setVehicles does
 * nothing. tabSelected and tabUnselected, called from onResume and onPause for the visible tab,
 * switch vehicle polling in BackgroundWorkerService on and off and register the receiver for
 * ProxyDataIntentService broadcasts, whose lists replace the adapter's data. Item clicks open
 * VehicleDetailsActivity, and the list returned by the filter screen is written back to the host.
 */
package com.torrano.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrano.R;
import com.torrano.activities.MainActivity;
import com.torrano.activities.VehicleDetailsActivity;
import com.torrano.activities.VehicleFilterActivity;
import com.torrano.adapters.VehiclesRecyclerViewAdapter;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.intents.ProxyDataIntentService;
import com.torrano.interfaces.MainPropertiesAccessorsInterface;
import com.torrano.interfaces.TabFragment;
import com.torrano.interfaces.TabFragmentInterface;

import java.util.ArrayList;

/**
 * A fragment showing the list of vehicles.
 */
@TabFragment(title = "Vehicles", drawable = R.drawable.footer_vehicles)
public class VehiclesFragment extends Fragment implements TabFragmentInterface {
    private MainPropertiesAccessorsInterface mPropInterface;
    private VehiclesRecyclerViewAdapter adapter;
    /**
     * True between tabSelected and tabUnselected; the receiver ignores vehicle lists while it is
     * false.
     */
    private boolean isTabSelectedCalled;
    /**
     * Handed to the adapter in onViewCreated; it passes the clicked vehicle to the details screen
     * as the "vehicle" extra.
     */
    private onVehiclesListListener mListener = new onVehiclesListListener() {
        @Override
        public void onItemClicked(Vehicle vehicle) {
            Intent serviceIntent = new Intent(getContext(), VehicleDetailsActivity.class);
            serviceIntent.putExtra("vehicle", vehicle);
            startActivity(serviceIntent);
        }
    };
    private BroadcastReceiver vehiclesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The extra defaults to true, so only a broadcast that explicitly reports a logged-out
            // account triggers logout, and this check runs before the tab check.
            if (!intent.getBooleanExtra("loggedIn", true)) {
                ((MainActivity) getActivity()).logout();
            }

            if (isTabSelectedCalled() && getActivity() != null) {
                // The adapter change is posted to the UI thread, and the activity check skips it
                // when the fragment is no longer attached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // Broadcasts without a "vehicles" extra, such as failed or logged-out
                            // responses, leave the adapter unchanged.
                            ArrayList<Vehicle> vehicleStatuses = intent.getParcelableArrayListExtra("vehicles");
                            if (vehicleStatuses != null) {
                                adapter.setVehicles(vehicleStatuses);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VehiclesFragment() {
    }

    /**
     * Creates the fragment with an empty arguments bundle; no argument is read anywhere in this
     * class.
     */
    @SuppressWarnings("unused")
    public static VehiclesFragment newInstance() {
        VehiclesFragment fragment = new VehiclesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicles, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A fresh start reads the host's list, while a recreated view restores the list saved
            // by onSaveInstanceState.
            ArrayList<Vehicle> vehicles = null;
            if (savedInstanceState == null) {
                vehicles = getVehicles();
            } else {
                vehicles = savedInstanceState.getParcelableArrayList("vehicles");
            }

            adapter = new VehiclesRecyclerViewAdapter(vehicles, mListener);
            mRecyclerView.setAdapter(adapter);
        }

        Button filterButton = (Button) view.findViewById(R.id.action_filter);
        if (filterButton != null) {
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent serviceIntent = new Intent(getContext(), VehicleFilterActivity.class);
                    serviceIntent.putParcelableArrayListExtra("vehicles", getVehicles());
                    // Request code 999 is the one matched in onActivityResult.
                    startActivityForResult(serviceIntent, 999);
                }
            });
        }

        Button logoutButton = (Button) view.findViewById(R.id.action_logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).logout();
                }
            });
        }

        TextView pageTitle = (TextView) view.findViewById(R.id.menu_title);
        if (pageTitle != null) {
            pageTitle.setText("Vehicles");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The filtered list goes to the host, not the adapter; onActivityResult runs before
        // onResume, and when the tab is visible its tabSelected then reloads the adapter from the
        // host.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            ArrayList<Vehicle> vehicles = data.getParcelableArrayListExtra("vehicles");
            setVehicles(vehicles);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Callback for clicks on items of the vehicles list.
     */
    public interface onVehiclesListListener {
        void onItemClicked(Vehicle vehicle);
    }

    @Override
    public boolean isTabSelectedCalled() {
        return isTabSelectedCalled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getUserVisibleHint limits this to the tab the user currently sees, so other tabs stay
        // unregistered until their own tabSelected runs.
        if (getUserVisibleHint()) {
            tabSelected();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's list, which broadcasts may have made newer than the host's copy,
        // under the key onViewCreated reads back.
        outState.putParcelableArrayList("vehicles", adapter.getVehicles());
    }

    @Override
    public void tabSelected() {
        // Reloads from the host first, so the list is current on selection before the next
        // broadcast arrives.
        if (adapter != null) {
            adapter.setVehicles(getVehicles());
            adapter.notifyDataSetChanged();
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(vehiclesReceiver, new IntentFilter(ProxyDataIntentService.BROADCAST_ACTION));
        // Makes the next ProxyDataIntentService request ask for vehicles; without it that service
        // sends no result broadcast at all.
        BackgroundWorkerService.setVehiclesUpdates(true);
        isTabSelectedCalled = true;
    }

    @Override
    public void tabUnselected() {
        // Polling is switched off before the receiver is removed; the adapter's list, possibly
        // updated by broadcasts, is then written back so the host keeps the latest data.
        BackgroundWorkerService.setVehiclesUpdates(false);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(vehiclesReceiver);
        isTabSelectedCalled = false;

        if (adapter != null) {
            setVehicles(adapter.getVehicles());
        }
    }

    /**
     * Returns the host's list, or a new empty list when no host interface is attached, as before
     * onAttach or after onDetach.
     */
    public ArrayList<Vehicle> getVehicles() {
        if (mPropInterface != null) {
            return mPropInterface.getVehicles();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The list is dropped when no host interface is attached.
     */
    public void setVehicles(ArrayList<Vehicle> vehicles) {
        if (mPropInterface != null) {
            mPropInterface.setVehicles(vehicles);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so only the visible tab unregisters, matching the registration it
        // made.
        if (getUserVisibleHint()) {
            tabUnselected();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mPropInterface null, so getVehicles
        // returns empty lists and setVehicles does nothing.
        if (context instanceof MainPropertiesAccessorsInterface) {
            mPropInterface = (MainPropertiesAccessorsInterface) context;
        }
    }

    @Override
    public void onDetach() {
        mPropInterface = null;
        super.onDetach();
    }
}
