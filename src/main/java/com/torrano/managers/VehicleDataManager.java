/*
 * Static helpers for vehicle screens. They reverse-geocode coordinates through a small in-memory
 * cache and send remote-control commands to a server over a plain TCP socket. They also carry map
 * display and following flags from an old vehicle list onto a refreshed one, and show alert
 * dialogs from any thread. sendRemoteControlCommand reads the user id and password from
 * PreferencesManager and reports its outcome through showAlertOnUIThread, so the context it
 * receives must be an Activity.
 */
package com.torrano.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.torrano.App;
import com.torrano.R;
import com.torrano.entities.AddressLocation;
import com.torrano.entities.Vehicle;
import com.torrano.utilities.AppSettingsHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VehicleDataManager {
    /**
     * Cache shared by all getAddress calls; each entry holds the coordinates as strings together
     * with the resolved address.
     */
    private static ArrayList<AddressLocation> addressLocation = new ArrayList<AddressLocation>();
    // The system properties "torrano.commandHost" and "torrano.commandPort" point the remote
    // commands at another server.
    public static final String HOST = System.getProperty("torrano.commandHost", "203.0.113.18");
    /**
     * Integer.getInteger returns the default port when the property is missing or is not an
     * integer.
     */
    public static final int PORT = Integer.getInteger("torrano.commandPort", 10000);

    /*
     * Reverse-geocodes a coordinate, caching results (up to about 300 entries)
     * so repeated lookups of the same coordinate skip the Geocoder.
     */
    public static String getAddress(Double lat, Double lng) {
        String address = "";
        // Linear scan in which coordinates match only when the parsed values are exactly equal,
        // with no tolerance.
        int siz = addressLocation.size();
        for (int i = 0; i < siz; i++) {
            AddressLocation addLoc = addressLocation.get(i);
            if ((lat == Double.parseDouble(addLoc.latitude))
                    && (lng == Double.parseDouble(addLoc.longitude))) {
                address = addLoc.address;
                // A cached entry with an empty address falls through to a fresh lookup, which
                // appends another entry for the same coordinate.
                if (address != null && !address.equals("")) {
                    return address;
                }
            }
        }

        Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());
        try {
            // A blocking call that asks for at most one result and runs on the calling thread.
            List<Address> addressL = geocoder.getFromLocation(lat, lng, 1);
            // With no result, address keeps the value left by the scan, normally empty, and that
            // value is cached too.
            if (addressL.size() > 0) {
                String addStr = addressL.get(0).getAddressLine(0);
                String locality = addressL.get(0).getLocality();
                String countryName = addressL.get(0).getCountryName();
                // Empty parts are dropped but a trailing separator can remain: line "L" and
                // locality "C" with no country give "L, C, ".
                address = (TextUtils.isEmpty(addStr) ? "" : (addStr + ", "))
                        + (TextUtils.isEmpty(locality) ? "" : (locality + ", "))
                        + (TextUtils.isEmpty(countryName) ? "" : (countryName));
            }
        } catch (Exception e) {
            // Any failure uses the helper's formatted text instead, and that text is then cached
            // like a normal result.
            address = AppSettingsHelper.getFormattedAddress(App.getContext(), lat, lng);
            e.printStackTrace();
        }

        // The cache is cleared entirely rather than trimmed: once it holds 301 entries, the next
        // miss empties it and then adds its own result as the only entry.
        if (addressLocation.size() > 300) {
            addressLocation.clear();
        }
        addressLocation.add(new AddressLocation(lat.toString(), lng.toString(), address));

        return address;
    }

    public static final int COMMAND_REMOTE_START = 6;
    public static final int COMMAND_LOCK_DOOR = 7;
    public static final int COMMAND_UNLOCK_DOOR = 8;
    public static final int COMMAND_ENABLE_IGNITION = 9;
    public static final int COMMAND_DISABLE_IGNITION = 10;

    public static void sendRemoteControlCommand(Context context, Vehicle vehicle, int commandCode) {
        Socket socket = null;
        OutputStream os = null;

        String alertFormat;

        // An unknown code leaves the format empty, so the success alert shows an empty message.
        if (commandCode == COMMAND_REMOTE_START) {
            alertFormat = App.getContext().getString(R.string.command_remote_start);
        } else if (commandCode == COMMAND_LOCK_DOOR) {
            alertFormat = App.getContext().getString(R.string.command_lock_door);
        } else if (commandCode == COMMAND_UNLOCK_DOOR) {
            alertFormat = App.getContext().getString(R.string.command_unlock_door);
        } else if (commandCode == COMMAND_ENABLE_IGNITION) {
            alertFormat = App.getContext().getString(R.string.command_enable_ignition);
        } else if (commandCode == COMMAND_DISABLE_IGNITION) {
            alertFormat = App.getContext().getString(R.string.command_disable_ignition);
        } else {
            alertFormat = "";
        }

        // request terminated by the character U+0080
        String requestStr = "|" + vehicle.getDeviceSerialNumber() + "|" + PreferencesManager.getInstance().getUserId()
                + "|" + PreferencesManager.getInstance().getPassword() + "|" + commandCode + "|" + (char) 0x80;

        try {
            // Connects and writes on the calling thread, so the call blocks until the connection
            // succeeds or fails.
            socket = new Socket(HOST, PORT);

            os = socket.getOutputStream();
            // In UTF-8 the terminator U+0080 is encoded as two bytes, 0xC2 0x80.
            byte[] request = requestStr.getBytes("UTF-8");
            os.write(request);

            // Success is reported as soon as the bytes are written; no reply is read from the
            // server.
            String alertStr = String.format(alertFormat, vehicle.getUserSpecifiedDeviceName());
            showAlertOnUIThread(context, alertStr);

        } catch (IOException e) {
            e.printStackTrace();
            // Any connect or write failure produces the same connection-error alert.
            showAlertOnUIThread(context, App.getContext().getString(R.string.error_internet_connection));
        } finally {
            // close connection
            try {
                // The stream is closed before the socket; errors while closing are only printed.
                if (os != null) {
                    os.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void updateVehicles(ArrayList<Vehicle> newVehicles, ArrayList<Vehicle> oldVehicles) {
        // If either list is null, nothing is changed.
        if (newVehicles != null && oldVehicles != null) {
            boolean res;
            for (Vehicle newVehicle : newVehicles) {
                for (Vehicle oldVehicle : oldVehicles) {
                    // Matches vehicles by device serial number; a null serial on a new vehicle
                    // throws NullPointerException.
                    res = newVehicle.getDeviceSerialNumber().equals(oldVehicle.getDeviceSerialNumber());
                    if (res) {
                        // Only these two flags carry over, and only from the first matching old
                        // vehicle; unmatched new vehicles keep their own values.
                        newVehicle.setDisplayVehicleOnMap(oldVehicle.isDisplayVehicleOnMap());
                        newVehicle.setIsFollowing(oldVehicle.isFollowing());
                        break;
                    }
                }
            }
        }
    }

    public static void showAlertOnUIThread(final Context context, final String message) {
        // Logged at error level whether or not the dialog later appears.
        Log.e("showAlertOnUIThread", message);
        // The cast is unchecked, so a context that is not an Activity throws ClassCastException
        // before anything is posted.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setTitle(App.getContext().getString(R.string.dialog_caption))
                            .setMessage(message)
                            .setPositiveButton(App.getContext().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                // Empty listener; pressing the button closes the dialog without
                                // further action.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } catch (Exception e) {
                    // Failures while building or showing the dialog are printed and not rethrown.
                    e.printStackTrace();
                }
            }
        });
    }
}
