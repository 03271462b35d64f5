/*
 * Fetches the logged-in user's parameters using the stored auth cookie, passes the "parameters"
 * array to the UserProperties singleton, then notifies the delegate. Failures of any kind are
 * swallowed. The delegate is called whether or not properties were stored, so callers cannot tell
 * success from failure through it.
 */
package com.torrano.tasks;

import android.os.AsyncTask;

import com.torrano.App;
import com.torrano.Constants;
import com.torrano.R;
import com.torrano.entities.UserProperties;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.AlertDiaologHelper;
import com.torrano.utilities.HttpFactory;
import com.torrano.utilities.HttpRequest;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPropertiesTask extends AsyncTask<String, Void, JSONObject> {
    public AsyncResponse delegate = null;
    private int errorCode;

    public UserPropertiesTask(AsyncResponse callback) {
        delegate = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = null;
        try {
            String authCookie = PreferencesManager.getInstance().getAuthCookie();
            // Without a stored cookie, no request is made and the result stays null.
            if (authCookie != null) {
                HashMap<String, String> dic = new HashMap<String, String>();
                dic.put("Cookie", authCookie);
                HttpRequest request;
                request = HttpFactory.CreatePostRequest(Constants.GetUserParams, "", "application/json");
                String json = request.Process(dic, null);
                JSONObject jsonObject = new JSONObject(json);
                result = jsonObject.getJSONObject("d");

                errorCode = request.Connection.getResponseCode();
            }

        } catch (SocketTimeoutException e) {
            // A timeout shows a connection error alert before returning null.
            AlertDiaologHelper.showAlertOnUIThread(App.getContext(),App.getContext().getString(R.string.error_internet_connection));
            result = null;
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            // A null result, or a reply without "parameters", throws here; the exception is logged
            // and storeProperties is skipped.
            JSONArray arr = result.getJSONArray("parameters");
            UserProperties.getInstance().storeProperties(arr);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This runs after the try, so the delegate is notified on success and on failure.
        if (delegate != null) {
            delegate.processFinish();
        }
    }

    public interface AsyncResponse {
        void processFinish();
    }

}
