package com.torrano;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the managers, tasks and helpers that have no context of their
 * own.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
