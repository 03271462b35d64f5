/*
 * Logs a user in on a background thread and, on success, stores the session cookie and polling
 * settings, then loads user properties before reporting. doInBackground posts the credentials as
 * JSON, keeps the reply's "d" object, and saves the HTTP status and Set-Cookie header in fields.
 * onPostExecute reads those fields on the UI thread. A successful login reaches the listener only
 * after UserPropertiesTask finishes.
 */
package com.torrano.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.torrano.App;
import com.torrano.Constants;
import com.torrano.R;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.AlertDiaologHelper;
import com.torrano.utilities.AppSettingsHelper;
import com.torrano.utilities.HttpFactory;
import com.torrano.utilities.HttpRequest;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeTask extends AsyncTask<String, Void, JSONObject> {
    private int errorCode;
    private AppSettingsHelper.AuthorizeRequestCompleteListener listener;
    private String cookie;

    public AuthorizeTask(AppSettingsHelper.AuthorizeRequestCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = null;
        HttpRequest request;

        try {
            JSONObject jsonParams = new JSONObject();
            // params must hold four strings in the order username, password, key, userLogin; fewer
            // throws inside the try and the task yields null.
            jsonParams.put("version", Constants.ProtocolVersion);
            jsonParams.put("username", params[0]);
            jsonParams.put("password", params[1]);
            jsonParams.put("key", params[2]);
            jsonParams.put("userLogin", params[3]);
            HashMap<String, String> dic = new HashMap<String, String>();
            final String authData = jsonParams.toString();
            request = HttpFactory.CreatePostRequest(Constants.LoginUrl, authData, "application/json");
            // The empty map goes in as the second argument and is read for Set-Cookie afterwards,
            // so it collects the response headers.
            String json = request.Process(null, dic);
            JSONObject jsonObject = new JSONObject(json);
            result = jsonObject.getJSONObject("d");
            Log.i("auth", result.toString());

            errorCode = request.Connection.getResponseCode();

            if (dic.containsKey("Set-Cookie")) {
                cookie = dic.get("Set-Cookie");
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout also shows a connection error alert. Every failure returns null, and
            // errorCode keeps its default 0 if the failure came before the status was read.
            AlertDiaologHelper.showAlertOnUIThread(App.getContext(),App.getContext().getString(R.string.error_internet_connection));
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        try {
            // A null result throws here, and the outer catch reports failure with no message.
            // Success also needs a cookie; otherwise the else branch reads the server's message.
            if (result.getBoolean("success") && cookie != null) {
                // This is stored before UserPropertiesTask starts because that task authenticates
                // with the cookie from preferences.
                PreferencesManager.getInstance().setAuthCookie(cookie);

                try
                {
                    String timeout = result.getString("requestTimeout");
                    PreferencesManager.getInstance().setRequestTimeout(timeout);
                }
                catch(JSONException ex)
                {
                    // Without requestTimeout the value falls back to "30"; requestPeriod below
                    // falls back to "10" the same way.
                    PreferencesManager.getInstance().setRequestTimeout("30");
                }

                try
                {
                    String period = result.getString("requestPeriod");
                    PreferencesManager.getInstance().setRequestPeriod(period);
                }
                catch(JSONException ex)
                {
                    PreferencesManager.getInstance().setRequestPeriod("10");
                }

                UserPropertiesTask task = new UserPropertiesTask(new UserPropertiesTask.AsyncResponse() {
                    @Override
                    public void processFinish() {
                        // Success is reported once the properties task finishes, and that task
                        // calls back even when its own request failed.
                        listener.authorizeRequestComplete(errorCode, true, null);
                    }
                });
                task.execute();
            } else {
                String msg = result.getString("message");
                listener.authorizeRequestComplete(errorCode, false, msg);
            }
        } catch (Exception ex) {
            listener.authorizeRequestComplete(errorCode, false, null);
        }
    }
}
