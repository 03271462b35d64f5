/*
 * Lets the user choose which vehicles appear on the map. The vehicle list arrives as the
 * "vehicles" intent extra and fills a RecyclerView whose rows call back into mListener. The "all"
 * checkbox sets every row at once and is kept in step by verifyAllCheck and by the row callback.
 * While the screen is resumed, broadcasts of fresh vehicle lists are merged into the adapter, and
 * pressing back returns the adapter's list with RESULT_OK.
 */
package com.torrano.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.torrano.R;
import com.torrano.adapters.FilterRecyclerViewAdapter;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.managers.VehicleDataManager;
import com.torrano.views.VehiclesCheckedHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VehicleFilterActivity extends AppCompatActivity {
    private FilterRecyclerViewAdapter adapter;
    private CheckBox allCheckBox;
    /**
     * Toggles the tapped vehicle's map display, except that a followed vehicle is forced to stay
     * displayed. For example, a displayed vehicle that is not followed becomes hidden and clears
     * the "all" box, while a displayed followed one stays displayed.
     */
    private onVehicleCheckedListListener mListener = new onVehicleCheckedListListener() {
        @Override
        public void onChecked(Vehicle selectedVehicle) {
            if (null != selectedVehicle) {
                selectedVehicle.setDisplayVehicleOnMap(selectedVehicle.isFollowing() || !selectedVehicle.isDisplayVehicleOnMap());
                if (!selectedVehicle.isDisplayVehicleOnMap()) {
                    // This only ever clears the box: turning a row back on does not re-check "all"
                    // here.
                    allCheckBox.setChecked(false);
                }
            }
        }
    };

    public interface onVehicleCheckedListListener {
        void onChecked(Vehicle item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_filter);

        RecyclerView view = (RecyclerView) findViewById(R.id.filterList);
        // Set the adapter
        if (view != null) {
            Context context = view.getContext();
            view.setLayoutManager(new LinearLayoutManager(context));
            // A missing extra becomes an empty list, so the adapter and verifyAllCheck work with
            // zero rows.
            ArrayList<Vehicle> vehicles = getIntent().getParcelableArrayListExtra("vehicles");
            if (vehicles == null) {
                vehicles = new ArrayList<>();
            }
            adapter = new FilterRecyclerViewAdapter(
                    vehicles,
                    mListener);
            view.setAdapter(adapter);
        }
        allCheckBox=(CheckBox)findViewById(R.id.cbAll);
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The box's new state after the click is applied to every vehicle that is not
                // followed, while followed vehicles are set displayed either way.
                boolean checked = ((CheckBox) v).isChecked();
                ArrayList<Vehicle> vehicles = adapter.getVehicles();
                int counter=vehicles.size();
                Vehicle vs = null;
                for(int i=0; i<counter;i++)
                {
                    vs=vehicles.get(i);
                    if(vs.isFollowing()){
                        vs.setDisplayVehicleOnMap(true);
                    }else {
                        vs.setDisplayVehicleOnMap(checked);
                    }
                }
                // Only rows that are currently bound have a view holder. Off-screen positions
                // return null and pick up the flag when they are next bound.
                for(int i=0; i<adapter.getItemCount();i++)
                {
                    VehiclesCheckedHolder holder=((VehiclesCheckedHolder) view.findViewHolderForAdapterPosition(i));
                    if(holder!=null)
                        holder.setChecked(adapter.getVehicles().get(i).isDisplayVehicleOnMap());
                }
            }
        });
        // This must run after the adapter is built, because it reads the adapter's list.
        verifyAllCheck();
        Button btnBack = (Button) findViewById(R.id.action_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleFilterActivity.this.onBackPressed();
                }
            });
        }
    }

    private void verifyAllCheck(){
        // The box starts checked and is cleared at the first hidden vehicle, so an empty list
        // leaves it checked.
        allCheckBox.setChecked(true);
        List<Vehicle> vehicles = adapter.getVehicles();
        if (vehicles == null) {
            vehicles = Collections.emptyList();
        }

        Vehicle vehicle;
        for(int i=0, counter=vehicles.size(); i < counter; ++i) {
            vehicle = vehicles.get(i);
            if(!vehicle.isDisplayVehicleOnMap()) {
                allCheckBox.setChecked(false);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.vehiclesReceiver, new IntentFilter("onProxyDataReceived"));
        BackgroundWorkerService.setVehiclesUpdates(true);
        // Hands this activity to the service while the screen is resumed; onPause clears it.
        BackgroundWorkerService.setContext(this);
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vehiclesReceiver);
        BackgroundWorkerService.setVehiclesUpdates(false);
        BackgroundWorkerService.setContext(null);
        super.onPause();
    }

    private BroadcastReceiver vehiclesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            VehicleFilterActivity.this.runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    ArrayList<Vehicle> vehicles = intent.getParcelableArrayListExtra("vehicles");
                    if (vehicles != null) {
                        // The fresh list and the current one are passed before the current one is
                        // replaced, and then the fresh list becomes the adapter's data.
                        VehicleDataManager.updateVehicles(vehicles, adapter.getVehicles());
                        adapter.setVehicles(vehicles);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The caller receives the display flags as edited on this screen, and back always reports
        // RESULT_OK.
        data.putParcelableArrayListExtra("vehicles",adapter.getVehicles());

        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }
}
