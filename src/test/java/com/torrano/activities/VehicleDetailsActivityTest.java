/*
 * Opens the vehicle details screen for vehicles from one poll of the local tracking server. It
 * checks how each field is formatted, how later broadcasts update it, the street view hand-off,
 * the remote command buttons and the address cache. A Robolectric shadow replaces the platform
 * geocoder so each test decides which address a position resolves to. The @Before method resets
 * that shadow to no address, so one test's address cannot carry into the next. Updates are pushed
 * as a local broadcast followed by an idle main looper.
 */
package com.torrano.activities;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torrano.App;
import com.torrano.R;
import com.torrano.TestSupport;
import com.torrano.entities.CellInfo;
import com.torrano.entities.Vehicle;
import com.torrano.managers.PreferencesManager;
import com.torrano.managers.VehicleDataManager;
import com.torrano.utilities.CommonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import trackingserver.TrackingServer;

import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VehicleDetailsActivityTest.GeocoderShadow.class)
public class VehicleDetailsActivityTest {

    /**
     * Linear search by display name; a missing name fails the test with that name as its message.
     */
    private static Vehicle named(List<Vehicle> vehicles, String name) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getUserSpecifiedDeviceName().equals(name)) {
                return vehicle;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The screen gets the vehicle only through the "vehicle" extra; later changes to it are pushed
     * with broadcast.
     */
    private static ActivityController<VehicleDetailsActivity> details(Vehicle vehicle) {
        Intent intent = new Intent(App.getContext(), VehicleDetailsActivity.class).putExtra("vehicle", vehicle);
        return Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup();
    }

    private static TextView view(VehicleDetailsActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static String text(VehicleDetailsActivity activity, int id) {
        return view(activity, id).getText().toString();
    }

    /**
     * Sets one address line, a locality and a country; the screen is expected to join them with ",
     * ", as "1 Main St, New York, USA".
     */
    private static void geocodeTo(String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality("New York");
        address.setCountryName("USA");
        GeocoderShadow.addresses = Collections.singletonList(address);
    }

    /**
     * The device's geocoder: answers with the addresses that the test sets.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static and so shared by every test in the class, hence the reset before each one.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; every call gets the same list.
            return addresses;
        }
    }

    @Before
    public void noAddressYet() {
        GeocoderShadow.addresses = Collections.emptyList();
    }

    /**
     * Wraps the vehicle in a one-item list under "vehicles" with the "onProxyDataReceived" action,
     * then idles the main looper so the receiver has run before the caller asserts.
     */
    private static void broadcast(VehicleDetailsActivity activity, Vehicle vehicle) {
        ArrayList<Vehicle> vehicles = new ArrayList<>(Collections.singletonList(vehicle));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("onProxyDataReceived").putParcelableArrayListExtra("vehicles", vehicles));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheVehiclesStatusAndKeepsItCurrent() throws Exception {
        // The unit is set before the screen opens so the first render uses mph.
        PreferencesManager.getInstance().setSpeed("mph");
        Vehicle truck = named(TestSupport.polledVehicles(), "Truck 1");
        geocodeTo("1 Main St");
        ActivityController<VehicleDetailsActivity> controller = details(truck);
        VehicleDetailsActivity activity = controller.get();

        assertEquals("Truck 1", text(activity, R.id.txtVehicleId));
        // Coordinates show five decimals with a hemisphere letter in place of a sign, so a western
        // longitude appears as its absolute value followed by W.
        assertEquals("40.71280N", text(activity, R.id.txtLatitude));
        assertEquals("74.00600W", text(activity, R.id.txtLongitude));
        assertEquals("E", text(activity, R.id.txtHeading));
        assertEquals("35 mph", text(activity, R.id.txtSpeed));
        assertEquals(Color.WHITE, view(activity, R.id.txtSpeed).getCurrentTextColor());
        assertTrue(((CheckBox) activity.findViewById(R.id.txtIgnitionStatus)).isChecked());
        assertEquals("9", text(activity, R.id.txtSatellites));
        // The trailing space is part of the expected battery text.
        assertEquals("92% ", text(activity, R.id.txtBatteryPower));
        assertEquals("Driver: Ann", text(activity, R.id.txtLabel2));
        // The last update is far enough back that the relative age is counted in days.
        assertTrue(text(activity, R.id.txtLastUpdate).endsWith(" days ago"));
        // The address appears after the other fields, so it is awaited.
        waitFor(() -> text(activity, R.id.lbAddress).equals("1 Main St, New York, USA"));

        // Tapping switches the age to an absolute time: the server's GMT timestamp shown in the
        // device's zone, medium date with long time.
        activity.findViewById(R.id.lastUpd).performClick();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        DateFormat local = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
        assertEquals(local.format(gmt.parse("2024/05/01 12:30:00")), text(activity, R.id.txtLastUpdate));

        // The open screen learns of the change only through the broadcast.
        truck.setLatitude(41.0);
        broadcast(activity, truck);
        assertEquals("41.00000N", text(activity, R.id.txtLatitude));

        // A resume fetches settings again, overwriting the locally set period with the server's
        // value of 5.
        PreferencesManager.getInstance().setRequestPeriod("99");
        controller.pause().resume();
        waitFor(() -> PreferencesManager.getInstance().getRequestPeriod().equals("5"));
    }

    @Test
    public void streetViewOpensAtTheVehicle() {
        Vehicle van = named(TestSupport.polledVehicles(), "Van 2");
        VehicleDetailsActivity activity = details(van).get();
        activity.findViewById(R.id.btnStreetView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        SupportStreetViewPanoramaFragment panorama = (SupportStreetViewPanoramaFragment)
                streetView.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        StreetViewPanorama[] ready = new StreetViewPanorama[1];
        // The assertion reads ready[0] right away, so it relies on the callback having run within
        // this call.
        panorama.getStreetViewPanoramaAsync(p -> ready[0] = p);
        // The panorama must sit exactly at the van's polled coordinates, carried through the
        // street view intent.
        assertEquals(new LatLng(-33.8688, 151.2093), ready[0].getLocation().position);
    }

    @Test
    public void eachRemoteCommandReachesTheCommandServer() {
        TrackingServer server = TestSupport.server();
        VehicleDetailsActivity activity = details(named(TestSupport.polledVehicles(), "Truck 1")).get();
        int[] buttons = {R.id.btnRemoteStart, R.id.btnLockDoor, R.id.btnUnlockDoor, R.id.btnEnableStarter, R.id.btnDisableStarter};
        int[] messages = {R.string.command_remote_start, R.string.command_lock_door, R.string.command_unlock_door,
                R.string.command_enable_ignition, R.string.command_disable_ignition};
        for (int i = 0; i < buttons.length; i++) {
            // Counting before each click means exactly one new command must arrive per tap, found
            // at the old size's index.
            int sent = server.commands().size();
            activity.findViewById(buttons[i]).performClick();
            waitFor(() -> server.commands().size() == sent + 1);
            // The command carries the login's name and password and a code that rises by one per
            // button, 6 for remote start through 10 for disable starter.
            assertEquals("|1001|demo|demo123|" + (6 + i) + "|", server.commands().get(sent));
            String message = activity.getString(messages[i], "Truck 1");
            // The confirmation names the vehicle through the message's format argument.
            waitFor(() -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        }
    }

    @Test
    public void labelsFollowTheirRules() {
        List<Vehicle> vehicles = TestSupport.polledVehicles();
        Vehicle truck = named(vehicles, "Truck 1");
        VehicleDetailsActivity activity = details(truck).get();
        // Each pair is a heading in degrees and its expected label; 350 wraps back to N and 200
        // falls in SW.
        String[][] headings = {{"0", "N"}, {"100", "E"}, {"200", "SW"}, {"270", "W"}, {"350", "N"}};
        for (String[] heading : headings) {
            truck.setHeading(heading[0]);
            broadcast(activity, truck);
            assertEquals(heading[1], text(activity, R.id.txtHeading));
        }

        long minute = 60 * 1000;
        // From the expected labels, 119 minutes shows as 1 hour, so partial hours are dropped, not
        // rounded; 24 hours already counts as 1 day, and 45 days is still shown in days.
        long[] ages = {minute, 59 * minute, 119 * minute, 24 * 60 * minute, 30 * 24 * 60 * minute, 45 * 24 * 60 * minute};
        String[] shown = {"1 minute ago", "59 minutes ago", "1 hour ago", "1 day ago", "30 days ago", "45 days ago"};
        TextView label = new TextView(activity);
        for (int i = 0; i < ages.length; i++) {
            CommonHelper.SetLastUpdateTime(label, ages[i]);
            assertEquals(shown[i], label.getText().toString());
        }

        PreferencesManager.getInstance().setSpeed("kph");
        broadcast(activity, truck);
        // 35 mph is about 56.3 kph, shown as 56.
        assertEquals("56 kph", text(activity, R.id.txtSpeed));
        assertEquals("V: 56 kph", truck.getSpeedFromSettings());
        // The cell text shows both units whatever the setting is.
        assertEquals("35 mph/56 kph", new CellInfo(truck, activity).getVelocity());
        PreferencesManager.getInstance().setSpeed("mph");
        // The setting is read on each call, so switching back changes the result without a
        // broadcast.
        assertEquals("V: 35 mph", truck.getSpeedFromSettings());
    }

    @Test
    public void batteryAndIgnitionAreShownByTheirRules() {
        List<Vehicle> vehicles = TestSupport.polledVehicles();
        // Van 2: serial 7000002 with the ignition off, standing still.
        VehicleDetailsActivity van = details(named(vehicles, "Van 2")).get();
        // The van's battery shows though its ignition is off, and its speed is shown in red,
        // unlike the truck's white.
        assertEquals("85% ", text(van, R.id.txtBatteryPower));
        assertEquals(View.VISIBLE, van.findViewById(R.id.lblBatteryPower).getVisibility());
        assertEquals(Color.RED, view(van, R.id.txtSpeed).getCurrentTextColor());

        // Car 3 does not show its ignition.
        VehicleDetailsActivity car = details(named(vehicles, "Car 3")).get();
        // Both the label and the checkbox are GONE, taking no space.
        assertEquals(View.GONE, car.findViewById(R.id.txtIgnitionStatus).getVisibility());
        assertEquals(View.GONE, car.findViewById(R.id.lblIgnitionStatus).getVisibility());

        // Below serial 7000000 the battery shows only while the ignition is on.
        Vehicle truck = named(vehicles, "Truck 1");
        truck.setIgnitionState("0");
        VehicleDetailsActivity off = details(truck).get();
        // Here the label and value are INVISIBLE, keeping their space, unlike Car 3's GONE
        // ignition row.
        assertEquals(View.INVISIBLE, off.findViewById(R.id.lblBatteryPower).getVisibility());
        assertEquals(View.INVISIBLE, off.findViewById(R.id.txtBatteryPower).getVisibility());
        assertEquals(false, ((CheckBox) off.findViewById(R.id.txtIgnitionStatus)).isChecked());

        // A later poll that turns the ignition on shows the label and its value again.
        truck.setIgnitionState("1");
        broadcast(off, truck);
        // The same screen, updated only by the broadcast, must show the value and make both views
        // visible again.
        assertEquals("92% ", text(off, R.id.txtBatteryPower));
        assertEquals(View.VISIBLE, off.findViewById(R.id.lblBatteryPower).getVisibility());
        assertEquals(View.VISIBLE, off.findViewById(R.id.txtBatteryPower).getVisibility());
    }

    @Test
    public void addressesAreCachedByPosition() {
        TestSupport.server();
        geocodeTo("1 Main St");
        // The first lookup of a position fills the cache; a new geocoder answer does not change a
        // second lookup of the same coordinates, while a longitude 0.1 away is looked up afresh.
        assertEquals("1 Main St, New York, USA", VehicleDataManager.getAddress(1.5, 2.5));
        geocodeTo("9 Other Rd");
        assertEquals("1 Main St, New York, USA", VehicleDataManager.getAddress(1.5, 2.5));
        assertEquals("9 Other Rd, New York, USA", VehicleDataManager.getAddress(1.5, 2.6));
    }
}
