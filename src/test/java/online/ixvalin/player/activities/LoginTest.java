/*
 * Exercises MainActivity's log-in flows through its own views and socket listeners: typing a
 * device id or a corporate id with a name, the server's GUID answer, a QR scan handed back from
 * BarcodeActivity, and a GUID already stored. Server events are pushed in with
 * SocketEvents.deliver, and what the activity emitted is read back with sent and lastSent.
 * MainActivityTest's setUp points the socket at a port where nothing listens, so no server runs
 * and emitted packets stay buffered.
 */
package online.ixvalin.player.activities;

import static online.ixvalin.player.activities.SocketEvents.deliver;
import static online.ixvalin.player.activities.SocketEvents.lastSent;
import static online.ixvalin.player.activities.SocketEvents.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import online.ixvalin.player.R;
import online.ixvalin.player.host.PlayerHost;
import online.ixvalin.player.utils.Utils;

/** Log-in by device id, corporate id and name, and QR code, through MainActivity's own code. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * MainActivityTest's preferences, camera setup and global cleanup are reused without running
     * its tests.
     */
    private final MainActivityTest launcher = new MainActivityTest();

    @Before
    public void setUp() {
        launcher.setUp();
    }

    @After
    public void tearDown() {
        launcher.tearDown();
    }

    /**
     * Sets the text and fires IME_ACTION_DONE as the keyboard's done key would, then idles the
     * main looper so the handler's posted work has run before the caller asserts.
     */
    private static void type(final MainActivity activity, final int id, final String text) {
        final EditText field = activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String guid() {
        // Returns the GUID stored under ixvalin_guid, or an empty string when none is stored.
        return Utils.getPreference(RuntimeEnvironment.getApplication(), "ixvalin_guid", "");
    }

    @Test
    public void deviceIdIsAuthorizedByTheServersGuid() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // A 12-digit id is accepted and sent as newGUID's inputId.
        type(activity, R.id.device_id, "123456789012");
        assertEquals("123456789012", lastSent(activity, "newGUID").getString("inputId"));

        // The server's GUID answer is stored, hides the form and triggers cred carrying the input
        // id, that GUID and the stored DUID.
        deliver(activity, "GUID", new JSONObject().put("GUID", "guid-1"));
        assertEquals("guid-1", guid());
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());
        final JSONObject cred = lastSent(activity, "cred");
        assertEquals("123456789012", cred.getString("inputId"));
        assertEquals("guid-1", cred.getString("GUID"));
        assertEquals(Utils.getPreference(activity, "ixvalin_duid", ""), cred.getString("DUID"));

        // Ten seconds of looper time let the delayed deviceSpecs emit happen; its first payload is
        // a JSON string with a general section.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(new JSONObject((String) sent(activity, "deviceSpecs").get(0)).has("general"));
    }

    @Test
    public void malformedIdStaysOnTheForm() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // Five digits are refused: nothing is sent as newGUID and the id form stays visible.
        type(activity, R.id.device_id, "12345");
        assertTrue(sent(activity, "newGUID").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_id_form).getVisibility());
    }

    @Test
    public void nullGuidIsRefused() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        type(activity, R.id.device_id, "123456789012");
        // The literal text "null" as the GUID counts as no authorization: a toast is shown,
        // nothing is stored and the form stays up.
        deliver(activity, "GUID", new JSONObject().put("GUID", "null"));
        assertEquals(activity.getString(R.string.toast_no_authorization), ShadowToast.getTextOfLatestToast());
        assertEquals("", guid());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void corporateIdAsksForANameThenSendsCorporateNew() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // An id like w123456 asks for a name, and the name form replaces the id form.
        type(activity, R.id.device_id, "w123456");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_name_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.device_id_form).getVisibility());
        // Back on the name form goes back to the id; the player itself stays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_id_form).getVisibility());
        // The id is typed again to return to the name form after going back.
        type(activity, R.id.device_id, "w123456");

        // A name of a single space gives the default of manufacturer plus model, with os "android"
        // and the stored DUID sent as unapproved_guid.
        type(activity, R.id.device_name, " ");
        final JSONObject corporate = lastSent(activity, "corporate-new");
        assertEquals("w123456", corporate.getString("corporateId"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, corporate.getString("name"));
        assertEquals("android", corporate.getString("os"));
        assertEquals(Utils.getPreference(activity, "ixvalin_duid", ""), corporate.getString("unapproved_guid"));
    }

    @Test
    public void qrCodeIsReadByTheScannerAndAuthorized() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // The QR button starts BarcodeActivity for a result; that same intent builds the scanner
        // below.
        activity.findViewById(R.id.login_qr).performClick();
        final ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final ActivityController<BarcodeActivity> scanner = Robolectric.buildActivity(BarcodeActivity.class, scan.intent).setup();
        // handQrCode passes the code to the scanner, which finishes. Its result code and intent
        // are then handed back to MainActivity, which sends the code as newGUID.
        assertTrue(PlayerHost.handQrCode(scanner.get(), "123456789012"));
        assertTrue(scanner.get().isFinishing());

        final ShadowActivity shadowScanner = shadowOf(scanner.get());
        shadowOf(activity).receiveResult(scan.intent, shadowScanner.getResultCode(), shadowScanner.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("123456789012", lastSent(activity, "newGUID").getString("inputId"));
    }

    @Test
    public void scannerWithoutCameraPermissionShowsItsDialog() {
        final BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarcodeActivity.class)).setup().get();
        // Request code 2 with the camera denied must bring up the camera permission dialog.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(scanner.getString(R.string.dialog_title_camera_permission), dialog.getTitle());
    }

    @Test
    public void storedGuidSkipsTheFormAndSendsCredOnConnect() throws Exception {
        MainActivityTest.logIn("guid-2");
        final MainActivity activity = MainActivityTest.launch();
        // With a GUID stored, the connect event alone sends cred with that GUID, and the form
        // stays hidden.
        deliver(activity, "connect");
        final JSONObject cred = lastSent(activity, "cred");
        assertNotNull(cred);
        assertEquals("guid-2", cred.getString("GUID"));
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());
    }
}
