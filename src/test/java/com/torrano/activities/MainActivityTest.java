/*
 * Opens the main screen after a login against the local tracking server, then checks it. The
 * checks cover its tabs and pager, the background worker, the screen-lock property, reloading and
 * storing user properties, session loss and logout. The last test covers how the vehicle list
 * survives recreation. Every test goes through TestSupport.mainScreen, which logs in first, so the
 * session cookie and settings already exist when the screen starts.
 */
package com.torrano.activities;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torrano.App;
import com.torrano.Constants;
import com.torrano.R;
import com.torrano.TestSupport;
import com.torrano.entities.UserProperties;
import com.torrano.entities.Vehicle;
import com.torrano.intents.BackgroundWorkerService;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.HttpFactory;
import com.torrano.utilities.HttpRequest;
import com.torrano.views.NonSwipeableViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sends a down, ten evenly spaced moves and an up along y 100, 10 ms apart; from 300 to 10
     * each move steps 29 pixels left, (10 − 300) / 10.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void showsThreeTabsThatOnlyChangeByTappingAndStartsTheWorker() {
        MainActivity activity = TestSupport.mainScreen().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        int[] icons = {R.drawable.footer_map, R.drawable.footer_vehicles, R.drawable.footer_settings};
        for (int i = 0; i < icons.length; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            // Each tab's custom view carries its own footer icon, and only the first tab starts
            // selected.
            assertEquals(icons[i], shadowOf(tab.findViewById(R.id.tab_icon).getBackground()).getCreatedFromResId());
            assertEquals(i == 0, tab.isSelected());
        }

        NonSwipeableViewPager pager = (NonSwipeableViewPager) activity.findViewById(R.id.container);
        // A leftward drag leaves this pager on page 0, while selecting the third tab moves it to
        // index 2.
        swipe(pager, 300, 10);
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());

        // The worker must have been started by the screen itself during setup.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BackgroundWorkerService.class.getName(), service.getComponent().getClassName());
        // demo's "Disable Screen Lock" is on.
        waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void userPropertiesAreReloadedOnResumeAndReadBackFromTheirFile() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.mainScreen();
        UserProperties properties = UserProperties.getInstance();
        // The same property is read in upper, lower and mixed case in this test, so names are
        // expected to match regardless of case.
        waitFor(() -> properties.getProperty("DISABLE SCREEN LOCK").equals("on"));

        // Storing an empty array clears the values; the pause and resume must load them again
        // before hasValues turns true.
        properties.storeProperties(new JSONArray());
        controller.pause().resume();
        waitFor(() -> properties.hasValues());
        assertEquals("on", properties.getProperty("disable screen lock"));

        // Clearing the private map through reflection leaves only what was written to the file, so
        // the next read shows the value comes back from that file.
        Field map = UserProperties.class.getDeclaredField("map");
        map.setAccessible(true);
        ((HashMap<?, ?>) map.get(properties)).clear();
        assertEquals("on", properties.getProperty("Disable Screen Lock"));
        // The file is the app's own, out of other apps' reach on the shared storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "data.properties").exists());
    }

    @Test
    public void anEndedSessionLogsOutWithTheServersMessage() {
        MainActivity activity = TestSupport.mainScreen().get();
        // A cookie the server does not know makes the next poll come back logged out.
        PreferencesManager.getInstance().setAuthCookie("SESSIONID=ended");

        // The poll runs the same service the worker starts; the screen must finish and pass the
        // server's message on, which the login screen shows once built from that intent.
        TestSupport.poll();
        waitFor(() -> activity.isFinishing());

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("Your session has ended. Please log in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity activity = TestSupport.mainScreen().get();
        String cookie = PreferencesManager.getInstance().getAuthCookie();

        activity.findViewById(R.id.action_logout).performClick();
        // Clearing the cookie is the last visible effect awaited; the stopped worker, the login
        // intent and finishing are then checked without waiting.
        waitFor(() -> PreferencesManager.getInstance().getAuthCookie() == null);

        assertEquals(BackgroundWorkerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The old cookie is sent to the data address by hand; a logged-out answer shows the
        // session ended on the server and not only in the app.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        HttpRequest request = HttpFactory.CreatePostRequest(Constants.GetAllData, "{}", "application/json");
        assertTrue(request.Process(headers, null).contains("\"loggedIn\": false"));
    }

    @Test
    public void theVehicleListSurvivesRecreation() {
        ActivityController<MainActivity> controller = TestSupport.mainScreen();
        // One poll must bring three vehicles into the screen's list before it is recreated.
        TestSupport.poll();
        waitFor(() -> controller.get().getVehicles().size() == 3);

        // No new poll runs, so the list and its order must come back from the saved state.
        controller.recreate();
        assertEquals(3, controller.get().getVehicles().size());
        assertEquals("Truck 1", controller.get().getVehicles().get(0).getUserSpecifiedDeviceName());

        // The system parcels the saved list; a vehicle with no position yet parcels as 0, 0.
        Parcel parcel = Parcel.obtain();
        new Vehicle().writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        assertEquals(0, Vehicle.CREATOR.createFromParcel(parcel).getLatitude(), 0);
    }
}
