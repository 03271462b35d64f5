/*
 * Fetches application settings from the server and stores the request timeout and request period
 * in PreferencesManager. It also offers two small network helpers: turning a coordinate into a
 * readable address through a reverse-geocoding service, and checking for an active network
 * connection. GetAppSettings runs the settings fetch on a new background thread, so callers return
 * at once and see the stored values only after that thread ends. The fetch runs only when an auth
 * cookie is stored, and any failure in it is printed and swallowed.
 */
package com.torrano.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.torrano.App;
import com.torrano.Constants;
import com.torrano.managers.PreferencesManager;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsHelper {

    // =============================================================================================
    // Authorization

    private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(AppSettingsHelper.class.getName());

    // Listener for the AuthorizeRequest function
    public interface AuthorizeRequestCompleteListener{

        // Event for when the request is finished
        void authorizeRequestComplete(int httpCode, boolean result, String details);
    }

    // =============================================================================================
    // Application Settings

    static private void doGetAppSettings(){
        // Sends an empty JSON POST with the stored auth cookie as its Cookie header, then reads
        // the settings object from the "d" wrapper of the reply.
        JSONObject responseObj = null;
        try{
            String cookie = PreferencesManager.getInstance().getAuthCookie();
            if (cookie != null){
                HashMap<String, String> rc = new HashMap<String, String>();

                rc.put("Cookie", cookie);

                HttpRequest hr = HttpFactory.CreatePostRequest(
                    Constants.GetAppSettings,
                    "",
                    "application/json");

                // Process throws ConnectException for any status other than 200, and the outer
                // catch swallows it, so no preference is written in that case.
                String result = hr.Process(rc, null);

                responseObj = new JSONObject(result).getJSONObject("d");

                Log.i("GetAppSettings", result );

                if (hr.Connection.getResponseCode() == 200){
                    JSONObject settings = responseObj.getJSONObject("settings");

                    String requestTimeout;

                    // Each setting falls back on its own: a missing requestTimeout stores "30" and
                    // a missing requestPeriod stores "10". A missing settings object throws out of
                    // the whole block and stores neither.
                    try{
                        requestTimeout = settings.getString("requestTimeout");

                        PreferencesManager.getInstance().setRequestTimeout(requestTimeout);
                    }catch (JSONException e){
                        PreferencesManager.getInstance().setRequestTimeout("30");
                    }

                    String requestPeriod;

                    try{
                        requestPeriod = settings.getString("requestPeriod");

                        PreferencesManager.getInstance().setRequestPeriod(requestPeriod);
                    }catch (JSONException e){
                        PreferencesManager.getInstance().setRequestPeriod("10");
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once and starts a fresh thread on each call, so two quick calls can run at the
     * same time, and the values written last are the ones that stay.
     */
    public static void GetAppSettings(){
       new Thread(new Runnable() {
           @Override
           public void run() {
               doGetAppSettings();
           }
       }).start();
    }

    /**
     * Blocks on a network call. Returns the first result's formatted_address, or null when the
     * reply has no results or any step fails. Returns an empty string when the first result lacks
     * that field, because optString defaults to "".
     */
    public static String getFormattedAddress(Context context, double lat, double lon){

        String address = null;

        String geocodeUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lon +
                "&sensor=false&language=en";

        try{
            JSONObject json = new JSONObject(ANDROID_HTTP_CLIENT.execute(new HttpGet(geocodeUrl), new BasicResponseHandler()));
            JSONArray array = (JSONArray) json.get("results");

            if (array != null && array.length() != 0)
                address = array.getJSONObject(0).optString("formatted_address");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return address;
    }

    /**
     * True only when an active network exists and reports itself connected. A device with no
     * active network gives false.
     */
    public static boolean isConected() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }
}
