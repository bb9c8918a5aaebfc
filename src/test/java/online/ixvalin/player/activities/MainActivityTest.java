/*
 * Launches MainActivity as the launcher does, with the manifest's Application, and checks which
 * screen it opens on: the login form without a stored GUID, the content layout with one. The other
 * activity tests call its setUp and tearDown through an instance and its logIn, launchController
 * and launch statically, so changes here reach them as well.
 */
package online.ixvalin.player.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import online.ixvalin.player.R;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.Utils;
import timber.log.Timber;

/** MainActivity launched as the launcher does, with the Application created from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Nothing listens there: the socket's connection is refused at once.
        Utils.setPreference(RuntimeEnvironment.getApplication(), Constants.PREF_SOCKET_URL, "http://127.0.0.1:9");
        Utils.setPreference(RuntimeEnvironment.getApplication(), Constants.PREF_API_URL, "http://127.0.0.1:9");
        // The camera feature and one camera entry let the scanning screen find a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() {
        // Timber's trees and Koin's global context outlive a single test; clearing both keeps the
        // next test's start from meeting a running context or duplicate trees.
        Timber.uprootAll();
        GlobalContext.INSTANCE.stopKoin();
    }

    /** Stores the device id and the GUID as a log-in does. */
    static void logIn(final String guid) {
        // A 12-digit input id, the length the form accepts, is stored alongside the given GUID.
        Utils.setPreference(RuntimeEnvironment.getApplication(), "ixvalin_input_id", "123456789012");
        Utils.setPreference(RuntimeEnvironment.getApplication(), "ixvalin_guid", guid);
    }

    /** Creates, starts and resumes MainActivity from the launcher's intent. */
    static ActivityController<MainActivity> launchController() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        final MainActivity activity = launchController().get();
        // Six seconds of main-looper time let the activity's delayed startup work run before
        // callers assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return activity;
    }

    @Test
    public void opensOnLoginFormWithoutGuid() {
        final MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_id_next).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_qr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ixvalin_layout).getVisibility());
    }

    @Test
    public void showsContentWithGuidStored() {
        logIn("9c4f3f6e-0000-4000-8000-000000000001");
        final MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ixvalin_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());
    }
}
