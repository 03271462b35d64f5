/*
 * Ends the server session in the background by posting the stored auth cookie to the logout
 * endpoint, then clears the cookie locally.
 */
package com.torrano.tasks;

import android.os.AsyncTask;

import com.torrano.Constants;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.HttpFactory;
import com.torrano.utilities.HttpRequest;

import java.util.HashMap;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void[] params) {
        String authCookie = PreferencesManager.getInstance().getAuthCookie();
        // With no stored cookie, nothing is sent and nothing is cleared.
        if (authCookie != null) {
            HashMap<String, String> dic = new HashMap<String, String>();
            dic.put("Cookie", authCookie);
            try {
                HttpRequest request = HttpFactory.CreatePostRequest(Constants.LogoutUrl, "", "application/json");
                // The cookie map is passed as the first argument, as request headers; null is
                // passed where response headers would be collected.
                request.Process(dic, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The local session is dropped whether or not the server call succeeded
                PreferencesManager.getInstance().clearAuthCookie();
            }
        }

        return null;
    }
}
