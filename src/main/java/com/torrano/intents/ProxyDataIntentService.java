/*
 * Performs one data request per intent on the IntentService worker thread and reports vehicle
 * results through local broadcasts. onHandleIntent announces the request, posts a JSON body with
 * the stored auth cookie and reads the "d" object of the reply; when vehicles were requested, the
 * "locations" string goes through getVehiclesData and parseVehicles into Vehicle objects.
 * BROADCAST_ACTION results are sent only for requests with needVehicles set, carrying either the
 * vehicle list or the logged-out status. A static failure counter makes BackgroundWorkerService
 * show an error toast from the third consecutive thrown request on.
 */
package com.torrano.intents;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torrano.Constants;
import com.torrano.entities.Vehicle;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.HttpFactory;
import com.torrano.utilities.HttpRequest;
import com.torrano.utilities.ImagesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class ProxyDataIntentService extends IntentService {
    private static final String TAG = "ProxyDataIntentService";
    public static final String BROADCAST_ACTION = "onProxyDataReceived";
    public static final String REQUEST_BROADCAST_ACTION = "onVehicleDataRequestStarted";
    /**
     * Holds the last locations string that is not an NAK or ACK reply; cleared whenever a complete
     * or discarded response is handled.
     */
    private String liveviewGPSServerResponse;
    /**
     * Number of "|" separators in one vehicle record: a leading one plus one after each of 20
     * fields, so two complete records hold 42.
     */
    private static final int DATA_PARTS_LENGTH = 21;
    /**
     * Counts partial responses that could not be parsed; the third one resets it and reports
     * failure.
     */
    private int allVehicleStatusRetryCount;
    /**
     * Static, so it persists between intents; any request that completes without an exception
     * resets it.
     */
    private static int tryCount = 0;
    public String s;

    public ProxyDataIntentService() {
        super(ProxyDataIntentService.class.toString());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent before the cookie check, so listeners get a start notice even when no request
        // follows.
        LocalBroadcastManager.getInstance(ProxyDataIntentService.this).sendBroadcast(new Intent(ProxyDataIntentService.REQUEST_BROADCAST_ACTION));
        String authCookie = PreferencesManager.getInstance().getAuthCookie();
        // Without a stored cookie nothing is requested and no result broadcast is sent.
        if (authCookie != null) {
            Intent localIntent = new Intent(BROADCAST_ACTION);
            // Defaults to true when the extra is missing.
            boolean needVehicles = intent.getBooleanExtra("needVehicles", true);
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("model", JSONObject.NULL);

                if (needVehicles) {
                    Log.i(TAG, "Pulling vehicles info");
                }
                jobj.put("needVehicles", needVehicles);

                jobj.put("needUsers", false);
                jobj.put("device", 2);
                jobj.put("density", getApplicationContext().getResources().getDisplayMetrics().densityDpi);
                jobj.put("version", Constants.ProtocolVersion);

                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Cookie", authCookie);

                HttpRequest request = HttpFactory.CreatePostRequest(Constants.GetAllData, jobj.toString(), "application/json");
                // The timeout preference is in seconds, so "20" becomes 20000 ms.
                String res = request.Process(httpHeaders, null, Integer.parseInt(PreferencesManager.getInstance().getRequestTimeout()) * 1000);

                JSONObject jsonObject = new JSONObject(res).getJSONObject("d");
                boolean loggedIn = jsonObject.getBoolean("loggedIn");
                if (loggedIn) {
                    if (needVehicles) {
                        ArrayList<Vehicle> vehicles = new ArrayList<>();
                        boolean success = false;
                        // A reply without "locations" still broadcasts an empty list with success
                        // false.
                        if (jsonObject.has("locations")) {
                            String vehiclesData = jsonObject.getString("locations");
                            success = getVehiclesData(vehiclesData, vehicles);
                        }
                        localIntent.putExtra("success", success);
                        localIntent.putParcelableArrayListExtra("vehicles", vehicles);
                        localIntent.putExtra("loggedIn", true);
                    }
                } else {
                    // These logged-out details are broadcast only when needVehicles is set, since
                    // the finally block sends nothing otherwise.
                    int accountStatus = jsonObject.getInt("accountStatus");
                    localIntent.putExtra("loggedIn", false);
                    localIntent.putExtra("accountStatus", accountStatus);
                    localIntent.putExtra("message", jsonObject.getString("message"));
                }

                tryCount = 0;
                // Returning here still runs the finally block, which then does nothing because
                // needVehicles is false.
                if (!needVehicles) {
                    return;
                }
            } catch (Exception e) {
                // A failed request broadcasts with no "vehicles" or "loggedIn" extra, so
                // VehiclesFragment neither logs out nor changes its list.
                localIntent.putExtra("success", false);
                e.printStackTrace();
                tryCount++;
            } finally {
                if (needVehicles) {
                    LocalBroadcastManager.getInstance(ProxyDataIntentService.this).sendBroadcast(localIntent);
                    // tryCount returns to zero only on a completed request, so after three
                    // consecutive failures every further failure shows the toast again.
                    if (tryCount >= 3 && BackgroundWorkerService.getInstance() != null) {
                        BackgroundWorkerService.getInstance().updatesFailed();
                    }
                }
            }
        }
    }

    /**
     * Returns whether the locations string was handled, appending parsed vehicles to the caller's
     * list. A string shorter than three characters makes substring throw, which the outer catch
     * turns into false.
     */
    private boolean getVehiclesData(String vehiclesData, ArrayList<Vehicle> vehicles) {
        boolean success = false;
        try {
            String mgCheck = vehiclesData.substring(0, 3);
            String nak = "NAK";
            String ack = "ACK";
            // The string is kept in liveviewGPSServerResponse unless it starts with NAK or ACK.
            if (vehiclesData.length() > 0 && vehiclesData.length() > 2 && !mgCheck.equals(nak) && !mgCheck.equals(ack)) {
                liveviewGPSServerResponse = vehiclesData;
            }

            // NAK and ACK answers carry no vehicle data and are reported as unsuccessful
            if (!((vehiclesData.length() > 2 && mgCheck.equals(nak)) || (vehiclesData.length() > 2 && mgCheck.equals(ack)))) {
                boolean stopFindingAndAnalyzeCollectedData = false;
                int unprocessedDataPartStartIndex = -1;
                int partsCounter = 0;
                // Counts every "|" in the stored response by searching from just past the previous
                // match.
                while (!stopFindingAndAnalyzeCollectedData) {
                    unprocessedDataPartStartIndex = liveviewGPSServerResponse.indexOf("|", unprocessedDataPartStartIndex + 1);
                    if (unprocessedDataPartStartIndex == -1) {
                        // if couldn't find left "|" symbol than no need to go further
                        stopFindingAndAnalyzeCollectedData = true;
                        continue;
                    }
                    partsCounter++;
                }

                // A count that is a multiple of 21 means whole records; zero also passes and
                // yields an empty list.
                if (partsCounter % DATA_PARTS_LENGTH == 0) {
                    try {
                        ArrayList<Vehicle> vehicles_ = parseVehicles(liveviewGPSServerResponse);
                        if (vehicles_ != null) {
                            vehicles.addAll(vehicles_);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The finally block clears the stored response before this return takes
                        // effect.
                        return false;
                    } finally {
                        // vehicle status string handled so clean all data
                        liveviewGPSServerResponse = "";
                    }
                    success = true;
                } else {
                    // if data is incomplete
                    if (partsCounter % 3 == 0) {
                        // A count divisible by 3 but not by 21, such as 30, is discarded and still
                        // reported as success.
                        liveviewGPSServerResponse = "";
                        success = true;
                    } else {
                        // Any other count, such as 25, keeps the stored response and reports
                        // success twice; the third such response since the last reset sets the
                        // counter back to zero and reports failure.
                        allVehicleStatusRetryCount++;
                        if (allVehicleStatusRetryCount == 3) {
                            allVehicleStatusRetryCount = 0;
                        } else {
                            success = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Splits the string into records of 21 "|"-terminated pieces, then maps each record's fields
     * onto a Vehicle and deletes cached marker icons whose creation date no longer matches.
     */
    public ArrayList<Vehicle> parseVehicles(String str) {
        Log.v(TAG, "parseVehicles()");
        Log.v(TAG, str);

        boolean stopFindingAndAnalyzeCollectedData = false;
        List<String> vehiclesTemp = new ArrayList<>();
        String tempStr = str;
        while (!stopFindingAndAnalyzeCollectedData) {
            String tmp = "";
            // Each pass takes up to 21 pieces ending in "|"; once no "|" remains, indexOf gives
            // -1, substring(0, 0) adds nothing and tempStr stays the same, so text after the last
            // "|" is never collected and an empty tmp ends the loop.
            for (int i = 0; i < DATA_PARTS_LENGTH; i++) {
                int newIndex = tempStr.indexOf("|");
                tmp = tmp + tempStr.substring(0, newIndex + 1);
                tempStr = tempStr.substring(newIndex + 1);

            }
            stopFindingAndAnalyzeCollectedData = tmp.isEmpty();
            if (!stopFindingAndAnalyzeCollectedData) {
                vehiclesTemp.add(tmp);
            }
        }

        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProxyDataIntentService.this);
        for (String v : vehiclesTemp) {
            // Drops the record's leading separator. The limit -1 keeps trailing empty fields, so
            // "a|b|" yields three fields, the last one empty.
            String[] aV = v.substring(1).split("\\|", -1);
            // A field that fails to parse, such as a non-numeric type, skips only that record,
            // because the Vehicle is added after all setters have succeeded.
            try {
                if (aV.length > 13) {
                    Vehicle vehicleStatus = new Vehicle();
                    vehicleStatus.setDeviceSerialNumber(aV[0]);
                    vehicleStatus.setType(Integer.parseInt(aV[1]));
                    vehicleStatus.setUserSpecifiedDeviceName(aV[2]);
                    vehicleStatus.setLatitude(aV[3]);
                    vehicleStatus.setLongitude(aV[4]);
                    vehicleStatus.setHeading(aV[5]);
                    vehicleStatus.setVelocity(aV[6]);
                    vehicleStatus.setIgnitionState(aV[7]);
                    vehicleStatus.setSatellitesVisible(aV[8]);
                    vehicleStatus.setPanicState(aV[9]);
                    vehicleStatus.setPowerRemaining(aV[10]);
                    vehicleStatus.setUserSelectedFlagColor(aV[11]);
                    vehicleStatus.setUserSelectedFlagTextColor(aV[12]);
                    vehicleStatus.setIconColor(aV[13]);
                    vehicleStatus.setUserSelectedMarkerIcon(aV[14]);
                    String isMoving = aV[15];
                    // Empty fields fall back to defaults: moving 0, icon creation date 0 and
                    // show-ignition 1, while a label of the text "null" becomes empty.
                    vehicleStatus.setIsMoving(isMoving.isEmpty() ? 0 : Integer.parseInt(isMoving));
                    vehicleStatus.setLastTransmissionDateTime(aV[16]);
                    vehicleStatus.setLabel2(aV[17].equals("null") ? "" : aV[17]);
                    vehicleStatus.setIconCreationDate(aV[18] == null || aV[18].isEmpty() ? 0 : Long.parseLong(aV[18]));
                    vehicleStatus.setShowIgnitionStatus(aV[19] == null || aV[19].isEmpty() ? 1 : Integer.parseInt(aV[19]));
                    vehicles.add(vehicleStatus);

                    String fileName = ImagesHelper.prepareFileName(vehicleStatus.getUserSelectedMarkerIcon());
                    // The preferences hold a date per icon file name; when it differs from the
                    // record's icon creation date, for example 100 against 200, the drawable file
                    // is deleted.
                    if (prefs.contains(fileName)) {
                        long dCreation = prefs.getLong(fileName, 0);
                        if (dCreation != vehicleStatus.getIconCreationDate()) {
                            ImagesHelper.deleteDrawableFile(ProxyDataIntentService.this, vehicleStatus.getUserSelectedMarkerIcon());
                        }
                    }
                } else {
                    // a too short record ends the parsing
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vehicles;
    }
}
