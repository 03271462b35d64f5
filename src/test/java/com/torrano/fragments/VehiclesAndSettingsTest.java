/*
 * Robolectric tests of the main screen's vehicles and settings tabs and of the filter screen on
 * its own. Each test opens a screen, selects a tab by index where needed, finds views by id and
 * checks their text or colour, the values stored in the PreferencesManager singleton, or the
 * intent or result the activity produced.
 */
package com.torrano.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrano.App;
import com.torrano.R;
import com.torrano.TestSupport;
import com.torrano.activities.MainActivity;
import com.torrano.activities.VehicleDetailsActivity;
import com.torrano.activities.VehicleFilterActivity;
import com.torrano.entities.Vehicle;
import com.torrano.managers.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehiclesAndSettingsTest {

    /**
     * Waits until the RecyclerView has bound the row at position, then returns its item view.
     */
    private static View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theVehiclesTabListsTheVehiclesAndOpensTheirDetails() {
        MainActivity activity = TestSupport.mainScreen().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // The poll fills the list; three items means all polled vehicles have arrived.
        TestSupport.poll();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        View truck = row(list, 0);
        assertEquals("Truck 1", text(truck, R.id.txtName));
        // 35 mph is about 56.3 kph (35 × 1.609), shown as 56.
        assertEquals("35 mph/56 kph", text(truck, R.id.txtVelocity));
        assertEquals(Color.WHITE, ((TextView) truck.findViewById(R.id.txtVelocity)).getCurrentTextColor());
        // Rows 0 and 1 must show their speed in different colours, white and red.
        assertEquals(Color.RED, ((TextView) row(list, 1).findViewById(R.id.txtVelocity)).getCurrentTextColor());
        AppCompatImageView icon = (AppCompatImageView) truck.findViewById(R.id.vehicle_image);
        // The icon is loaded after the row is bound, so the test waits for the drawable.
        waitFor(() -> icon.getDrawable() != null);

        truck.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Truck 1", details.<Vehicle>getParcelableExtra("vehicle").getUserSpecifiedDeviceName());
    }

    @Test
    public void settingsAreStoredAtOnce() {
        MainActivity activity = TestSupport.mainScreen().get();
        PreferencesManager preferences = PreferencesManager.getInstance();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // The version label shows the app_version string resource.
        assertEquals(activity.getString(R.string.app_version), ((TextView) activity.findViewById(R.id.labelVersion)).getText().toString());

        ((RadioButton) activity.findViewById(R.id.s_kph)).performClick();
        // A click stores the unit at once, with no save step, and ticks the matching label box.
        assertEquals("kph", preferences.getSpeed());
        assertTrue(((CheckBox) activity.findViewById(R.id.s_kph_label)).isChecked());
        // Only one unit label may be checked at a time.
        assertFalse(((CheckBox) activity.findViewById(R.id.s_mph_label)).isChecked());
        ((RadioButton) activity.findViewById(R.id.s_mph)).performClick();
        assertEquals("mph", preferences.getSpeed());
        assertTrue(((CheckBox) activity.findViewById(R.id.s_mph_label)).isChecked());

        CheckBox hybrid = (CheckBox) activity.findViewById(R.id.MapBox);
        // The hybrid box starts checked, and one click must store false.
        assertTrue(hybrid.isChecked());
        hybrid.performClick();
        assertFalse(preferences.isHybridView());

        ((CheckBox) activity.findViewById(R.id.sRememberBox)).performClick();
        // A single click on the remember box must store true.
        assertTrue(preferences.isRememberMy());
    }

    @Test
    public void theFilterKeepsAFollowedVehicleDisplayed() {
        // The filter is opened straight from an intent holding the polled vehicles, with the first
        // one followed.
        ArrayList<Vehicle> vehicles = TestSupport.polledVehicles();
        vehicles.get(0).setIsFollowing(true);
        Intent intent = new Intent(App.getContext(), VehicleFilterActivity.class).putParcelableArrayListExtra("vehicles", vehicles);
        VehicleFilterActivity filter = Robolectric.buildActivity(VehicleFilterActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) filter.findViewById(R.id.filterList);
        CheckBox all = (CheckBox) filter.findViewById(R.id.cbAll);

        // Tapping the followed vehicle leaves "all" checked, so it stays shown; tapping row 1
        // unchecks it.
        row(list, 0).performClick();
        assertTrue(all.isChecked());
        row(list, 1).performClick();
        assertFalse(all.isChecked());
        // "All" checks every row, then a second click unchecks every row except the followed one.
        all.performClick();
        assertTrue(all.isChecked());
        all.performClick();

        filter.findViewById(R.id.action_back).performClick();
        // The filter returns its list in the result intent, read through its shadow after back.
        ArrayList<Vehicle> shown = shadowOf(filter).getResultIntent().getParcelableArrayListExtra("vehicles");
        assertTrue(shown.get(0).isDisplayVehicleOnMap());
        assertFalse(shown.get(1).isDisplayVehicleOnMap());
        assertFalse(shown.get(2).isDisplayVehicleOnMap());
    }
}
