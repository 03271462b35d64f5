/*
 * Runs a repeating Handler timer that starts ProxyDataIntentService, passing whether vehicle data
 * is wanted, and then reschedules itself after the configured request period. Static fields let
 * other classes reach the last created instance, toggle vehicle updates, and supply the activity
 * on which updatesFailed shows its error toast.
 */
package com.torrano.intents;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.torrano.managers.PreferencesManager;

import java.lang.ref.WeakReference;

public class BackgroundWorkerService extends Service {
    private boolean isUpdating;
    private Handler handler;
    /**
     * Shared with VehiclesFragment through setVehiclesUpdates and read on each timer tick;
     * onCreate resets it to true.
     */
    private static boolean NeedVehiclesUpdates;
    private static BackgroundWorkerService service;
    /**
     * Held weakly so the service does not keep a finished activity alive; updatesFailed does
     * nothing once the reference is cleared.
     */
    private static WeakReference<Activity> context;

    public BackgroundWorkerService() {
    }

    public static BackgroundWorkerService getInstance() {
        return service;
    }

    private Runnable update = new Runnable() {

        @Override
        public void run() {
            Log.i("BackgroundWorkerService", "Handling timer");

            Intent proxyDataServiceIntent = new Intent(BackgroundWorkerService.this, ProxyDataIntentService.class);
            proxyDataServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            proxyDataServiceIntent.putExtra("needVehicles", NeedVehiclesUpdates);
            startService(proxyDataServiceIntent);

            // The period preference is in seconds, so "30" schedules the next tick after 30000 ms.
            getInstance().handler.postDelayed(update, Long.parseLong(PreferencesManager.getInstance().getRequestPeriod()) * 1000);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        service = this;
        NeedVehiclesUpdates = true;
        Log.i("BackgroundWorkerService", "Service Created");


    }

    @Override
    public void onDestroy() {
        StopTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StartTimer();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand and restarts the timer.
        return Service.START_STICKY;
    }

    public void StopTimer() {
        if (handler != null) {
            handler.removeCallbacks(update);
            isUpdating = false;
        }
    }

    public void StartTimer() {
        // A Handler created this way binds to the calling thread's Looper, the main thread for
        // service callbacks.
        if (handler == null) {
            handler = new Handler();
        }

        // Repeated start commands therefore do not post a second chain of updates.
        if (!isUpdating) {
            handler.post(update);
            isUpdating = true;
        }
    }

    public static void setVehiclesUpdates(boolean needVehicles) {
        NeedVehiclesUpdates = needVehicles;
    }

    public void updatesFailed() {
        if (context != null && context.get() != null) {
            context.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.get(), "An error occured while updating data.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void setContext(Activity context_) {
        if (context != null) {
            context.clear();
        }
        context = new WeakReference<>(context_);
    }
}
