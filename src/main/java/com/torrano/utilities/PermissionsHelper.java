/*
 * Checks a runtime permission and, when it is not granted, either asks for it directly or first
 * shows a rationale snackbar whose OK button asks for it. checkingPermissions is a static map
 * shared by all calls, marking permissions whose snackbar is showing, so repeated calls during
 * that time show no second snackbar. The answer to a request arrives through the activity's
 * permission-result callback with callbackCode, not through this method's return value.
 */
package com.torrano.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.torrano.R;

import java.util.HashMap;

public class PermissionsHelper {
    /**
     * Only the keys are read. An entry lasts from showing the snackbar until that snackbar is
     * dismissed.
     */
    static HashMap<String, Byte> checkingPermissions = new HashMap<String, Byte>();

    /**
     * Returns true only when the permission is already granted. Every other case returns false at
     * once, whether or not a request was made.
     */
    public static boolean checkPermission(final Activity context, final String permission, final int callbackCode, String explanation, final permissionsListener listener) {
    boolean result = false;

    if (ContextCompat.checkSelfPermission(context,
            permission) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            if (!checkingPermissions.containsKey(permission)) {
                // Mark the rationale as shown until the snackbar is dismissed
                checkingPermissions.put(permission, (byte) 0);
                // The activity must contain a view with id main_content to anchor the snackbar.
                // The snackbar stays until the user acts or it is dismissed some other way.
                Snackbar.make(context.findViewById(R.id.main_content),
                        explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request the permission
                                ActivityCompat.requestPermissions(context,
                                        new String[]{permission},
                                        callbackCode);
                            }
                        })
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);

                                // Tapping OK dismisses with DISMISS_EVENT_ACTION, so the listener
                                // hears only of dismissals without OK, such as a swipe or being
                                // replaced by another snackbar.
                                if (event != DISMISS_EVENT_ACTION && listener != null) {
                                    listener.onRequestPermissionRationaleIgnored();
                                }

                                // Removing the mark lets a later call show the rationale again.
                                if (checkingPermissions.containsKey(permission))
                                    checkingPermissions.remove(permission);
                            }
                        })
                        .show();
            }
        } else {
            // Request the permission
            ActivityCompat.requestPermissions(context,
                    new String[]{permission},
                    callbackCode);
        }
    } else {
        result = true;
    }

    return result;
}

    public interface permissionsListener {
        void onRequestPermissionRationaleIgnored();
    }
}
