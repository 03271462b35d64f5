/*
 * Drives the login screen through TestSupport against the local tracking server and checks what
 * each outcome leaves behind. Successes should leave the next screen and the stored session and
 * settings; failures should leave dialogs or toasts. Other tests cover remembered credentials, the
 * keyboard and the office call behind its permission. One test talks to a raw socket instead, to
 * check how response headers are collected. The helpers at the top read the latest alert dialog
 * and string resources, so assertions compare against the app's own texts.
 */
package com.torrano.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrano.App;
import com.torrano.R;
import com.torrano.TestSupport;
import com.torrano.entities.UserProperties;
import com.torrano.managers.PreferencesManager;
import com.torrano.utilities.HttpFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import trackingserver.TrackingServer;

import static com.torrano.TestSupport.tapLogin;
import static com.torrano.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reads the message of the most recent alert dialog in the process; with no dialog shown yet
     * this throws, which is why the wrong-password check first waits for a non-null dialog.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void logsInStoresTheSessionAndOpensTheMainScreen() {
        // The assertions below read the stored values without waiting, so they rely on the login
        // having stored them before the screen starts finishing.
        Intent next = TestSupport.logIn();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        PreferencesManager preferences = PreferencesManager.getInstance();
        // Only the cookie's name is compared, since its value is not set by the test.
        assertTrue(preferences.getAuthCookie().startsWith("SESSIONID="));
        assertEquals("30", preferences.getRequestTimeout());
        assertEquals("5", preferences.getRequestPeriod());
        // The property is read in mixed case here; other tests read the same key in upper and
        // lower case.
        assertEquals("on", UserProperties.getInstance().getProperty("Disable Screen Lock"));
    }

    @Test
    public void enterHidesTheKeyboard() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field first has the keyboard opened for it, so a hidden keyboard afterwards can
        // only come from the Enter key handling.
        for (int id : new int[]{R.id.Login, R.id.Password}) {
            View field = activity.findViewById(id);
            keyboard.showSoftInput(field, 0);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }

    @Test
    public void loginErrorsAreShown() {
        // The alert is read right after the tap with no wait, so the empty-field check must happen
        // before anything asynchronous.
        LoginActivity empty = tapLogin("demo", "", false).get();
        assertEquals(text(R.string.error_empty_login_fields), alertMessage());
        assertFalse(empty.isFinishing());

        LoginActivity wrong = tapLogin("demo", "wrong", false).get();
        // A wrong password needs the server's answer, so the test polls; until then the latest
        // dialog is still the empty-field one from the line above.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alertMessage().equals(text(R.string.error_incorect_uname_or_key)));
        assertFalse(wrong.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connection error is expected at once, again without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapLogin("demo", "demo123", false);
        assertEquals(text(R.string.error_internet_connection), alertMessage());
    }

    @Test
    public void theCookieIsFoundAfterARepeatedHeader() throws Exception {
        // A system-chosen free port on loopback with a backlog of one; the thread below serves a
        // single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Reads the request a byte at a time until the blank line after the headers followed
            // by the body "{}", the body this test posts, and only then answers.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    StringBuilder request = new StringBuilder();
                    while (!request.toString().endsWith("\r\n\r\n{}")) {
                        request.append((char) in.read());
                    }
                    // The Cache-Control name appears twice before Set-Cookie, and the assertion
                    // expects the cookie to be collected in spite of that repeat; Content-Length
                    // and Connection: close end the body after two bytes.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nCache-Control: private\r\n"
                            + "Cache-Control: no-store\r\nContent-Length: 2\r\nConnection: close\r\n"
                            + "Set-Cookie: SESSIONID=abc; path=/\r\n\r\n{}").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // the test fails on its own
                }
            }).start();
            HashMap<String, String> headers = new HashMap<>();
            // Request headers are passed as null and the map receives the response headers.
            HttpFactory.CreatePostRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "{}", "application/json")
                    .Process(null, headers);
            assertEquals("SESSIONID=abc; path=/", headers.get("Set-Cookie"));
        }
    }

    /**
     * Reports whether the port could be taken, so that waitFor can retry while the port the
     * stopped server just released is still closing.
     */
    private static boolean bind(ServerSocket socket, int port) {
        try {
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            return true;
        } catch (IOException stillClosing) {
            return false;
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInTheConnectionMessage() throws Exception {
        TrackingServer server = TestSupport.server();
        int httpPort = server.httpPort();
        int commandPort = server.commandPort();
        // The ports are saved before stopping so the finally block can bring the server back on
        // the same ports that the app's system properties point at.
        server.stop();
        // Accepts connections and never answers, so the login's read times out.
        try (ServerSocket silent = new ServerSocket()) {
            // Nothing calls accept; the operating system still completes connections into the
            // backlog, so the app connects and then waits for a reply.
            waitFor(() -> bind(silent, httpPort));
            LoginActivity activity = tapLogin("demo", "demo123", false).get();
            // This failure arrives as a toast rather than the alert of the no-network case, and
            // only once the read gives up, hence the wait.
            waitFor(() -> text(R.string.error_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.isFinishing());
        } finally {
            // Restarting in finally keeps later tests working even when an assertion above fails.
            TestSupport.restartServer(httpPort, commandPort);
        }
    }

    @Test
    public void rememberMeFillsInTheNextStart() {
        // With the box checked, a fresh login screen must come up filled in; a second login with
        // the box cleared must wipe that again, leaving the name empty and the box unchecked.
        LoginActivity remembered = tapLogin("demo", "demo123", true).get();
        waitFor(() -> remembered.isFinishing());
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("demo", ((EditText) next.findViewById(R.id.Login)).getText().toString());
        assertEquals("demo123", ((EditText) next.findViewById(R.id.Password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.RememberLoginBox)).isChecked());

        LoginActivity forgotten = tapLogin("demo", "demo123", false).get();
        waitFor(() -> forgotten.isFinishing());
        next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("", ((EditText) next.findViewById(R.id.Login)).getText().toString());
        assertFalse(((CheckBox) next.findViewById(R.id.RememberLoginBox)).isChecked());
    }

    /**
     * Taps the phone icon, confirms with the positive button, then idles the main looper so
     * whatever the confirmation posts has run before the caller looks.
     */
    private static LoginActivity confirmCall() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.phone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void callsTheOfficeOnlyWithThePermission() {
        LoginActivity refused = confirmCall();
        // Without the permission, the confirmation only requests it.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand; after a denial, draining every started intent must turn
        // up no call.
        refused.onRequestPermissionsResult(101, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        for (Intent started; (started = shadowOf(refused).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        Application application = RuntimeEnvironment.getApplication();
        // Once granted, a new confirmation starts the call directly with the number as a tel: URI.
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = shadowOf(confirmCall()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550100", call.getDataString());
    }
}
