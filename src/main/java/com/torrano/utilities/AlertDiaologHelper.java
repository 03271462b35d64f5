package com.torrano.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class AlertDiaologHelper {

    /**
     * May be called from any thread. The context may be the application context, which can hold
     * no dialog window, so the message is shown as a toast on the main looper.
     */
    public static void showAlertOnUIThread(final Context context, final String message) {
        Log.e("showAlertOnUIThread", message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
