/*
 * Shows one vehicle's live details and sends it remote commands. onCreate reads the vehicle from
 * the "vehicle" intent extra, wires the buttons and renders the vehicle through updateStatus.
 * While the screen is resumed, a local broadcast receiver takes the matching vehicle from each
 * "onProxyDataReceived" list and renders it again. Each remote-control button starts a thread that
 * sends a command for whatever vehicle the field holds at that moment. The last-update line
 * toggles between elapsed time and a local date, and the street address is looked up on a
 * background thread and posted back to the main thread.
 */
package com.torrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrano.Constants;
import com.torrano.R;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.managers.PreferencesManager;
import com.torrano.managers.VehicleDataManager;
import com.torrano.utilities.AppSettingsHelper;
import com.torrano.utilities.CommonHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VehicleDetailsActivity extends AppCompatActivity {
    /**
     * Latest copy of the shown vehicle. It is set from the intent in onCreate and replaced by the
     * receiver, and it becomes null when a broadcast list holds no match. The command threads read
     * it when they run.
     */
    private Vehicle vehicle;
    private TextView txtVehicleId;
    private TextView txtLatitude;
    private TextView txtLongitude;
    private TextView txtHeading;
    private TextView txtSpeed;
    private TextView txtLastUpdate;
    private CheckBox txtIgnitionStatus;
    private TextView lblIgnitionStatus;
    private TextView lbAddress;
    private TextView txtSatellites;
    private TextView txtBatteryPower;
    private TextView lblBatteryPower;
    private TextView txtLabel2;
    /**
     * True shows the last update as time elapsed since the transmission; false shows it as a local
     * date and time. It starts true and flips on each tap of the last-update row.
     */
    private boolean lastUpdatedTimeDIFF;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details);

        lbAddress=(TextView)findViewById(R.id.lbAddress);
        txtVehicleId=(TextView)findViewById(R.id.txtVehicleId);
        txtLatitude=(TextView)findViewById(R.id.txtLatitude);
        txtLongitude=(TextView)findViewById(R.id.txtLongitude);
        txtHeading=(TextView)findViewById(R.id.txtHeading);
        txtSpeed=(TextView)findViewById(R.id.txtSpeed);
        txtLastUpdate=(TextView)findViewById(R.id.txtLastUpdate);
        txtIgnitionStatus=(CheckBox)findViewById(R.id.txtIgnitionStatus);
        lblIgnitionStatus=(TextView)findViewById(R.id.lblIgnitionStatus);
        txtSatellites=(TextView)findViewById(R.id.txtSatellites);
        txtBatteryPower=(TextView)findViewById(R.id.txtBatteryPower);
        lblBatteryPower=(TextView)findViewById(R.id.lblBatteryPower);

        txtLabel2=(TextView)findViewById(R.id.txtLabel2);

        Button btnStreetView = (Button) findViewById(R.id.btnStreetView);
        btnStreetView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Reads the vehicle from the launch intent, not the refreshed field, so Street
                // View opens at the coordinates the screen was started with.
                Vehicle vehicle = getIntent().getParcelableExtra("vehicle");

                Intent intent = new Intent(VehicleDetailsActivity.this, StreetViewActivity.class);
                intent.putExtra("latitude", vehicle.getLatitude());
                intent.putExtra("longitude", vehicle.getLongitude());
                startActivity(intent);
            }
        });

        findViewById(R.id.btnRemoteStart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                remoteStart();
            }
        });
        findViewById(R.id.btnLockDoor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                lockDoor();
            }
        });
        findViewById(R.id.btnUnlockDoor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                unLockDoor();
            }
        });
        findViewById(R.id.btnEnableStarter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                enableStarter();
            }
        });
        findViewById(R.id.btnDisableStarter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                disableStarter();
            }
        });

        lastUpdatedTimeDIFF=true;
        // This must follow the findViewById calls, because updateStatus writes into those views.
        vehicle = getIntent().getParcelableExtra("vehicle");

        updateStatus(vehicle);

        Button btnBack = (Button) findViewById(R.id.action_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleDetailsActivity.this.onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with the unregister in onPause, so updates arrive only while
        // the screen is in the foreground. The service's update flag is switched on and off in the
        // same pairing.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.vehiclesReceiver, new IntentFilter("onProxyDataReceived"));
        BackgroundWorkerService.setVehiclesUpdates(true);
        AppSettingsHelper .GetAppSettings();
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vehiclesReceiver);
        BackgroundWorkerService.setVehiclesUpdates(false);
        super.onPause();
    }

    private BroadcastReceiver vehiclesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "vehicles" list is ignored, and the screen keeps its current
            // data.
            ArrayList<Vehicle> vehicles = intent.getParcelableArrayListExtra("vehicles");
            if (vehicles != null) {
                int foundIndex = -1;
                int vehicleCount = vehicles.size();

                for (int i = 0; i < vehicleCount; ++i) {
                    // Matches against the vehicle from the launch intent with Vehicle.equals, so
                    // the match follows whatever identity that method defines, not the latest
                    // data.
                    if (vehicles.get(i).equals(getIntent().getParcelableExtra("vehicle"))) {
                        foundIndex = i;
                        break;
                    }
                }

                // When no match is found the field becomes null, and updateStatus then leaves
                // every view unchanged.
                vehicle = foundIndex > -1 ? vehicles.get(foundIndex) : null;

                // View updates are posted to the UI thread. The runnable reads the field when it
                // runs, not when it is posted.
                VehicleDetailsActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        VehicleDetailsActivity.this.updateStatus(vehicle);
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void lockDoor()
    {
        // Each command runs on its own new thread so the click handler returns at once. The four
        // methods below follow the same pattern, and each reads the vehicle field at run time.
        new Thread() {
            @Override public void run() {
                VehicleDataManager.sendRemoteControlCommand(VehicleDetailsActivity.this, vehicle, VehicleDataManager.COMMAND_LOCK_DOOR);
            }
        }.start();
    }

    private void unLockDoor()
    {
        new Thread() {
            @Override public void run() {
                VehicleDataManager.sendRemoteControlCommand(VehicleDetailsActivity.this, vehicle, VehicleDataManager.COMMAND_UNLOCK_DOOR);
            }
        }.start();
    }

    private void enableStarter()
    {
        new Thread() {
            @Override public void run() {
                VehicleDataManager.sendRemoteControlCommand(VehicleDetailsActivity.this, vehicle, VehicleDataManager.COMMAND_ENABLE_IGNITION);
            }
        }.start();
    }

    private void disableStarter()
    {
        new Thread() {
            @Override public void run() {
                VehicleDataManager.sendRemoteControlCommand(VehicleDetailsActivity.this, vehicle, VehicleDataManager.COMMAND_DISABLE_IGNITION);
            }
        }.start();
    }

    private void remoteStart() {
        new Thread() {
            @Override public void run() {
                VehicleDataManager.sendRemoteControlCommand(VehicleDetailsActivity.this, vehicle, VehicleDataManager.COMMAND_REMOTE_START);
            }
        }.start();
    }

    /**
     * Renders each field of the given vehicle; a null vehicle leaves all views untouched. Each
     * call also re-installs the last-update tap handler and starts a new address lookup, so every
     * matching broadcast triggers one lookup.
     */
    private void updateStatus(Vehicle vehicle) {
        if (vehicle != null) {
            txtVehicleId.setText(vehicle.getUserSpecifiedDeviceName());
            txtLatitude.setText(convertLatitude(vehicle.getLatitude()));
            txtLongitude.setText(convertLongitude(vehicle.getLongitude()));

            if (vehicle.getShowIgnitionStatus() == 1) {
                txtIgnitionStatus.setVisibility(View.VISIBLE);
                lblIgnitionStatus.setVisibility(View.VISIBLE);
                // The ignition state is a string, and only exactly "1" checks the box.
                txtIgnitionStatus.setChecked(vehicle.getIgnitionState().equals("1"));
            } else {
                txtIgnitionStatus.setVisibility(View.GONE);
                lblIgnitionStatus.setVisibility(View.GONE);
            }
            txtSatellites.setText(vehicle.getSatellitesVisible());
            txtLabel2.setText(vehicle.getLabel2());

            // Battery is shown when the serial number is at least 7000000 or the ignition is "1",
            // and only if the power value is non-empty. For example, serial 6500000 with ignition
            // "0" hides it, while the same serial with ignition "1" and power "80" shows "80% ".
            if((Integer.parseInt(vehicle.getDeviceSerialNumber())>=7000000 || vehicle.getIgnitionState().equals("1")) && (vehicle.getPowerRemaining()!=null && !vehicle.getPowerRemaining().equals(""))) {
                txtBatteryPower.setText(String.format("%s%% ", vehicle.getPowerRemaining()));
                lblBatteryPower.setVisibility(View.VISIBLE);
                txtBatteryPower.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the views' space in the layout, unlike the GONE used for the
                // ignition row.
                lblBatteryPower.setVisibility(View.INVISIBLE);
                txtBatteryPower.setVisibility(View.INVISIBLE);
            }

            // map the heading in degrees to a compass direction
            int heading = Integer.parseInt(vehicle.getHeading());
            // Adjacent pairs are inclusive ranges and the first match wins. For example, 90 falls
            // in 75..105 and gives "E", 15 gives "N", and 350 gives "N". A heading outside 0..360
            // keeps the default "N".
            int[] headingBounds = new int[] { 0, 15, 75, 105, 165, 195, 255, 285, 345, 360 };
            String[] directions = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
            // This default is kept when no range matches.
            String direction = "N";
            // There are nine ranges, one for each entry in directions, and i + 1 stays within the
            // ten bounds.
            for (int i = 0; i < 9; i++)
            {
                if (headingBounds[i] <= heading && heading <= headingBounds[i + 1]) {
                    direction = directions[i];
                    break;
                }
            }

            String velocityString = "";

            if(PreferencesManager.getInstance().getSpeed().equals("kph")){
                // mph is converted with Constants.MILE and rounded. For example, 60 mph gives 96.56,
                // shown as "97 kph".
                velocityString =  Math.round(Float.parseFloat(vehicle.getVelocity())*Constants.MILE) + " kph";
            }else{
                velocityString = vehicle.getVelocity() +" mph";
            }
            txtHeading.setText(direction);
            txtSpeed.setText(velocityString);

            // Compares the raw velocity string, so only exactly "0" turns the speed red; the kph
            // conversion above does not affect it.
            if (vehicle.getVelocity().equals("0"))
                txtSpeed.setTextColor(Color.RED);
            else
                txtSpeed.setTextColor(Color.WHITE);

            getLastUpdateTime(vehicle.getLastTransmissionDateTime());
            LinearLayout btnLastUpd = (LinearLayout)findViewById(R.id.lastUpd);
            // The listener captures this call's vehicle parameter. Because every updateStatus call
            // sets the listener again, a tap always redraws with the vehicle rendered most
            // recently.
            btnLastUpd.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastUpdatedTimeDIFF=!lastUpdatedTimeDIFF;
                    getLastUpdateTime(vehicle.getLastTransmissionDateTime());
                }
            });

            // The address lookup runs off the main thread. Its result is posted to the main looper
            // because views may only be touched there.
            new Thread()
            {
                String address;
                @Override public void run() {
                    address = VehicleDataManager.getAddress(vehicle.getLatitude() , vehicle.getLongitude() );
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run () {
                            lbAddress.setText(address);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Formats decimal degrees as the absolute value with five decimals plus a hemisphere letter,
     * and zero counts as N or E. For example, latitude -33.8688 gives "33.86880S" and longitude
     * 151.2093 gives "151.20930E".
     */
    private String convertDDToMDS(double value, boolean isLatitude){
        String direction;
        if(isLatitude){
            direction = value >=0 ? "N" : "S";
        }else{
            direction = value >=0 ? "E" : "W";
        }

        // Locale.US keeps a period as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.5f%s",Math.abs(value),direction);
    }

    private String convertLatitude(double latitude) {
        return convertDDToMDS(latitude,true);
    }

    private String convertLongitude(double longitude) {
        return convertDDToMDS(longitude,false);
    }

    public void getLastUpdateTime(String date) {
        // The transmission time is parsed as GMT in "yyyy/MM/dd HH:mm:ss" form, which gives an
        // absolute instant.
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date lastUpdate = null;
        try {
            lastUpdate = formatter.parse(date);

        } catch (ParseException ex) {
            ex.printStackTrace();
            // On a parse failure the label keeps its previous text.
            return;
        }
        if (lastUpdatedTimeDIFF) {
            Date cDate = new Date();
            // Elapsed milliseconds between now and the transmission; CommonHelper turns this value
            // into the label text.
            long diff = (cDate.getTime() - lastUpdate.getTime());
            CommonHelper.SetLastUpdateTime(txtLastUpdate,diff);
        }else{
            // Medium date with long time in the device's default time zone, so the GMT instant is
            // shown in local time.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
            dateFormat.setTimeZone(TimeZone.getDefault());
            String loc = dateFormat.format(lastUpdate);
            txtLastUpdate.setText(loc);
        }
    }
}
