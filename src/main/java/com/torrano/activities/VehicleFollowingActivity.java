/*
 * Lets the user pick one vehicle to follow. Vehicles from the "vehicles" extra fill a
 * RecyclerView, and row taps reach mListener. Tapping the followed vehicle unfollows it; tapping
 * another makes it the followed one, puts it on the map and finishes the screen with the list as
 * an OK result. A filter button opens VehicleFilterActivity with the current list and takes the
 * edited list back through onActivityResult. While resumed, broadcasts of fresh lists are merged
 * into the adapter, and back returns RESULT_CANCELED with no list.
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
import android.widget.TextView;

import com.torrano.R;
import com.torrano.adapters.FollowingRecyclerViewAdapter;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.managers.VehicleDataManager;
import com.torrano.views.VehiclesCheckedHolder;

import java.util.ArrayList;

public class VehicleFollowingActivity extends AppCompatActivity {
    private FollowingRecyclerViewAdapter adapter;
    private RecyclerView view;

    /**
     * Request code for the filter screen, matched again in onActivityResult.
     */
    private static final int REQUEST_FILTER_CODE=1414;


    private onVehicleCheckedListListener mListener = new onVehicleCheckedListListener() {
        @Override
        public void onChecked(Vehicle selectedVehicle) {
            if(null!=selectedVehicle){
                // Unfollowing only clears the flag. The screen stays open because the check at the
                // end then sees the vehicle as not followed.
                if(selectedVehicle.isFollowing()){
                    selectedVehicle.setIsFollowing(false);
                }else{
                    ArrayList<Vehicle> vehicles=adapter.getVehicles();
                    Vehicle vs;
                    for(int i=0, counter=vehicles.size(); i<counter; ++i){
                        vs=vehicles.get(i);
                        // Following is matched by serial number across the whole list, so after
                        // this loop only vehicles with the tapped serial are followed. For
                        // example, tapping serial A while B was followed clears B and sets A.
                        vs.setIsFollowing(vs.getDeviceSerialNumber().equals(selectedVehicle.getDeviceSerialNumber()));
                    }
                    // A newly followed vehicle is also put on the map, in line with the filter
                    // screen, which keeps followed vehicles displayed.
                    selectedVehicle.setDisplayVehicleOnMap(true);
                }
                // update visual state of all visible items
                for(int i=0; i<adapter.getItemCount();i++){
                    // Only bound rows have holders; the other rows get the flag when they are
                    // bound again.
                    VehiclesCheckedHolder holder=((VehiclesCheckedHolder) view.findViewHolderForAdapterPosition(i));
                    if(holder!=null)
                        holder.setChecked(adapter.getVehicles().get(i).isFollowing());
                }
                if(selectedVehicle.isFollowing()){
                    //finish activity when vehicle marked to follow.
                    setResults();
                    finish();
                }
            }
        }
    };

    public interface onVehicleCheckedListListener {
        void onChecked(Vehicle item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            case REQUEST_FILTER_CODE:
                if(resultCode==Activity.RESULT_OK){
                    //refresh list view
                    ArrayList<Vehicle> vehicles = data.getParcelableArrayListExtra("vehicles");
                    // Replaces the whole list with the filter screen's copy, so display flags
                    // changed there show up here.
                    adapter.setVehicles(vehicles);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);
        view = (RecyclerView) findViewById(R.id.followingList);
        // Set the adapter
        if (view != null) {
            Context context = view.getContext();
            view.setLayoutManager(new LinearLayoutManager(context));
            ArrayList<Vehicle> vehicles = getIntent().getParcelableArrayListExtra("vehicles");
            if (vehicles == null) {
                vehicles = new ArrayList<>();
            }
            adapter = new FollowingRecyclerViewAdapter(
                    vehicles,
                    mListener);
            view.setAdapter(adapter);
        }
        Button btnBack = (Button) findViewById(R.id.action_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleFollowingActivity.this.onBackPressed();
                }
            });
        }
        Button btnFilter = (Button) findViewById(R.id.action_filter);
        if (btnFilter != null) {
            btnFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent vehicleFilterScreen = new Intent(VehicleFollowingActivity.this,VehicleFilterActivity.class);
                    // Passes the current list so the filter screen starts from this screen's
                    // flags.
                    vehicleFilterScreen.putParcelableArrayListExtra("vehicles", adapter.getVehicles());
                    startActivityForResult(vehicleFilterScreen,REQUEST_FILTER_CODE);
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.menu_title);
        if (title != null) {
            title.setText("LiveViewGPS");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.vehiclesReceiver, new IntentFilter("onProxyDataReceived"));
        BackgroundWorkerService.setVehiclesUpdates(true);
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
            VehicleFollowingActivity.this.runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    ArrayList<Vehicle> vehicles = intent.getParcelableArrayListExtra("vehicles");
                    if (vehicles != null) {
                        // The fresh list and the current one are passed before the adapter
                        // switches to the fresh list.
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
        // Back attaches no list, so the caller gets RESULT_CANCELED without vehicles.
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

    private void setResults(){
        Intent data = new Intent();
        // Packs the adapter's current list, with its following and display flags, as the OK
        // result.
        data.putParcelableArrayListExtra("vehicles",adapter.getVehicles());
        setResult(Activity.RESULT_OK, data);
    }
}
