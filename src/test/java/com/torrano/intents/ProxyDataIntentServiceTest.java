/*
 * Robolectric tests of background polling. BackgroundWorkerService starts ProxyDataIntentService
 * on a timer, and the service reads the server's pipe-separated records and broadcasts the
 * vehicles under BROADCAST_ACTION. The tests also check the error toast after failed polls and the
 * deletion of stored marker icons. listen registers a local receiver that adds each broadcast to
 * received, so tests count and index broadcasts in arrival order. read reaches the private
 * getVehiclesData by reflection.
 */
package com.torrano.intents;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torrano.TestSupport;
import com.torrano.entities.Vehicle;
import com.torrano.utilities.ImagesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import trackingserver.TrackingServer;

import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyDataIntentServiceTest {
    /**
     * One whole record each, with fields separated by '|' and the separator at both ends; the
     * tests below edit single fields of TRUCK by string replacement.
     */
    private static final String TRUCK = "|1001|1|Truck 1|40.7128|-74.0060|90|35|1|9|0|92|#FF0000|#FFFFFF|#FF0000|"
            + "http://127.0.0.1/icons/truck.png|1|2024/05/01 12:30:00|Driver: Ann|1714521600000|1|";
    private static final String VAN = "|7000002|2|Van 2|-33.8688|151.2093|0|0|0|7|0|85|#FFFF00|#000000|#FF8C00|"
            + "http://127.0.0.1/icons/van.png|0|2024/05/01 08:15:00|null|1714521600000|1|";

    /**
     * Each test gets a fresh received list, since JUnit creates a new instance per test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    private void listen() {
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ProxyDataIntentService.BROADCAST_ACTION));
    }

    @Test
    public void theWorkerPollsEveryPeriodAndTheVehiclesAreBroadcast() {
        // Logs in first, then creates and starts the worker; idling the main looper runs its first
        // scheduled poll.
        TestSupport.logIn();
        listen();
        ServiceController<BackgroundWorkerService> worker =
                Robolectric.buildService(BackgroundWorkerService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one poll has started; its intent is kept so the service can be run by hand
        // below.
        Intent poll = shadowOf(application).getNextStartedService();
        assertEquals(ProxyDataIntentService.class.getName(), poll.getComponent().getClassName());
        assertNull(shadowOf(application).getNextStartedService());
        // demo's requestPeriod is 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ProxyDataIntentService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        // A stopped worker polls no more.
        worker.destroy();
        // After destroy, two more periods pass with no poll started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(application).getNextStartedService());

        // Runs the kept poll intent; the broadcast may arrive later, so the test waits for it.
        Robolectric.buildService(ProxyDataIntentService.class, poll).create().startCommand(0, 1);
        waitFor(() -> !received.isEmpty());
        assertTrue(received.get(0).getBooleanExtra("success", false));
        ArrayList<Vehicle> vehicles = received.get(0).getParcelableArrayListExtra("vehicles");
        assertEquals(3, vehicles.size());
        // Index 1 is Van 2, so the broadcast keeps the order of the server's records.
        Vehicle van = vehicles.get(1);
        assertEquals("7000002", van.getDeviceSerialNumber());
        assertEquals("Van 2", van.getUserSpecifiedDeviceName());
        assertEquals(-33.8688, van.getLatitude(), 1e-9);
        assertEquals(151.2093, van.getLongitude(), 1e-9);
        assertEquals("85", van.getPowerRemaining());
        assertEquals("2024/05/01 08:15:00", van.getLastTransmissionDateTime());
        assertTrue(van.getUserSelectedMarkerIcon().endsWith("/icons/van.png"));
    }

    @Test
    public void threeFailedPollsInARowShowTheUpdateError() {
        TestSupport.mainScreen();
        Robolectric.buildService(BackgroundWorkerService.class).create();
        listen();
        // A first successful poll leaves one broadcast in received, so failure n ends up at index
        // n.
        TestSupport.poll();
        waitFor(() -> received.size() == 1);

        // The ports are recorded so the finally block restarts the server where it was, even if an
        // assertion fails.
        TrackingServer server = TestSupport.server();
        int httpPort = server.httpPort();
        int commandPort = server.commandPort();
        server.stop();
        try {
            for (int failures = 1; failures <= 3; failures++) {
                TestSupport.poll();
                // A copy that never changes, because the lambda cannot capture the loop variable.
                int count = failures + 1;
                waitFor(() -> received.size() == count);
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(received.get(failures).getBooleanExtra("success", true));
                // The toast appears only on the third failure in a row; after the first two there
                // is still none.
                assertEquals(failures == 3 ? "An error occured while updating data." : null,
                        ShadowToast.getTextOfLatestToast());
            }
        } finally {
            TestSupport.restartServer(httpPort, commandPort);
        }
    }

    /**
     * Invokes the private getVehiclesData(String, ArrayList) by reflection and unboxes its Boolean
     * result.
     */
    private static boolean read(ProxyDataIntentService service, String locations, ArrayList<Vehicle> vehicles)
            throws Exception {
        Method getVehiclesData = ProxyDataIntentService.class.getDeclaredMethod("getVehiclesData", String.class, ArrayList.class);
        getVehiclesData.setAccessible(true);
        return (Boolean) getVehiclesData.invoke(service, locations, vehicles);
    }

    @Test
    public void locationsAreReadOnlyFromWholeRecords() throws Exception {
        ProxyDataIntentService service = Robolectric.buildService(ProxyDataIntentService.class).create().get();
        ArrayList<Vehicle> vehicles = new ArrayList<>();

        // Two whole records give two vehicles, added to the list passed in.
        assertTrue(read(service, TRUCK + VAN, vehicles));
        assertEquals(2, vehicles.size());
        // The text "null" becomes an empty label.
        assertEquals("", vehicles.get(1).getLabel2());

        // "NAK" and "ACK" both give false and add no vehicles.
        vehicles.clear();
        assertFalse(read(service, "NAK", vehicles));
        assertFalse(read(service, "ACK", vehicles));
        assertTrue(vehicles.isEmpty());

        // A partial record is reported as success twice, and the third time in a row as failure.
        String partial = TRUCK.substring(0, 40);
        // The three calls must run on the same service object, because it keeps the count between
        // them.
        assertTrue(read(service, partial, vehicles));
        assertTrue(read(service, partial, vehicles));
        assertFalse(read(service, partial, vehicles));
        assertTrue(vehicles.isEmpty());

        // A record that does not parse is skipped, and a too short one ends the parsing.
        String broken = TRUCK.replace("|1001|1|", "|1005|x|");
        // A name followed by 18 empty fields; it is dropped too, yet parsing goes on to the next
        // record.
        String empty = "|1004|1|Empty" + "|".repeat(18);
        ArrayList<Vehicle> parsed = service.parseVehicles(broken + VAN + empty + TRUCK + "|1006|1|Short|");
        assertEquals(2, parsed.size());
        assertEquals("Van 2", parsed.get(0).getUserSpecifiedDeviceName());
        assertEquals("Truck 1", parsed.get(1).getUserSpecifiedDeviceName());

        // An empty show-ignition field, the record's last, means 1.
        parsed = service.parseVehicles(TRUCK.replace("|1714521600000|1|", "|1714521600000||"));
        // Index 0 is Truck 1, the only record.
        assertEquals(1, parsed.get(0).getShowIgnitionStatus());
    }

    @Test
    public void aStoredIconIsDeletedWhenTheServersCreationDateChanges() {
        ProxyDataIntentService service = Robolectric.buildService(ProxyDataIntentService.class).create().get();
        // The icon is stored under the pictures directory and named from the tail of the icon URL.
        Vehicle truck = service.parseVehicles(TRUCK).get(0);
        ImagesHelper.createDrawableFile(application, truck, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        File icon = new File(application.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iconstruck.png");
        assertTrue(icon.exists());

        // Parsing the same record again keeps the icon, but changing the field after the date text
        // deletes it.
        service.parseVehicles(TRUCK);
        assertTrue(icon.exists());
        service.parseVehicles(TRUCK.replace("|1714521600000|", "|1714608000000|"));
        assertFalse(icon.exists());
    }
}
