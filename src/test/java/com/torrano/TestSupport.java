package com.torrano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrano.activities.LoginActivity;
import com.torrano.activities.MainActivity;
import com.torrano.entities.Vehicle;
import com.torrano.intents.ProxyDataIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the tracking server's stand-in once and points the app at it, and walks the app the way
 * a user does.
 */
public final class TestSupport {
    private static TrackingServer server;

    public static TrackingServer server() {
        if (server == null) {
            server = new TrackingServer(Paths.get(TrackingServer.DEFAULT_DATA));
            try {
                server.start(0, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("torrano.baseUrl", server.baseUrl());
            System.setProperty("torrano.commandHost", "127.0.0.1");
            System.setProperty("torrano.commandPort", String.valueOf(server.commandPort()));
        }
        return server;
    }

    /**
     * Starts the stand-in again on its ports after a test stopped it.
     */
    public static void restartServer(int httpPort, int commandPort) {
        waitFor(() -> {
            try {
                server.start(httpPort, commandPort);
                return true;
            } catch (IOException stillClosing) {
                return false;
            }
        });
    }

    /**
     * Idles the main looper until the condition holds, while background threads do their work.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the launcher, fills in the form and taps Login.
     */
    public static ActivityController<LoginActivity> tapLogin(String user, String password, boolean remember) {
        server();
        // Screens of earlier tests are never closed: a new process would not hear their receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.Login)).setText(user);
        ((EditText) activity.findViewById(R.id.Password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.RememberLoginBox)).setChecked(remember);
        activity.findViewById(R.id.LoginButton).performClick();
        return controller;
    }

    /**
     * Logs in as demo and returns the intent of the screen that the login opens.
     */
    public static Intent logIn() {
        LoginActivity activity = tapLogin("demo", "demo123", false).get();
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs one poll of the server as the background worker starts it.
     */
    public static void poll() {
        Intent intent = new Intent(App.getContext(), ProxyDataIntentService.class).putExtra("needVehicles", true);
        Robolectric.buildService(ProxyDataIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Logs in and returns the vehicles that one poll brings.
     */
    public static ArrayList<Vehicle> polledVehicles() {
        logIn();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ProxyDataIntentService.BROADCAST_ACTION));
        poll();
        waitFor(() -> !received.isEmpty());
        return received.get(0).getParcelableArrayListExtra("vehicles");
    }

    /**
     * Logs in and opens the main screen, as the login does.
     */
    public static ActivityController<MainActivity> mainScreen() {
        return Robolectric.buildActivity(MainActivity.class, logIn()).setup();
    }
}
