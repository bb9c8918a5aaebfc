/*
 * Drives MainActivity and the app's receivers under Robolectric through remote update, restart
 * after boot, return after screen-off and background, and the chain of setup screens. Each test
 * borrows MainActivityTest's setup and teardown through the launcher field. A MockWebServer
 * answers the app's API requests, because setUp points the API URL preference at it. started()
 * drains the application's queue of started activities, so each assertion sees only the launches
 * since the previous drain; tests call it without using the result to discard earlier launches.
 */
package online.ixvalin.player.activities;

import static online.ixvalin.player.activities.CommandsTest.await;
import static online.ixvalin.player.activities.SocketEvents.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import online.ixvalin.player.host.PlayerHost;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.Utils;

/** Remote update, keep-running and the setup checks (J17-J19) through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class KeepRunningTest {
    /**
     * MainActivityTest's setUp and tearDown are reused as plain methods, so these tests get its
     * socket and API preferences, camera feature and global cleanup without running its tests.
     */
    private final MainActivityTest launcher = new MainActivityTest();
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        launcher.setUp();
        server.start();
        // This must run after launcher.setUp, which points the API URL at a refused port; it
        // overwrites that with the server's root URL so the app's requests reach the queued
        // responses.
        Utils.setPreference(app, Constants.PREF_API_URL, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        launcher.tearDown();
        server.shutdown();
    }

    /** What the app started since the last call, oldest first, by class or else by action. */
    private List<String> started() {
        // getNextStartedActivity hands back the latest start first, so each name is inserted at
        // index 0 to give oldest-first order.
        final List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An intent with a component gives "class action", for example "...MainActivity null"
            // when no action was set, because string concatenation prints a null action as null;
            // an intent without a component gives only its action.
            names.add(0, intent.getComponent() != null ? intent.getComponent().getClassName() + " " + intent.getAction() : intent.getAction());
        }
        return names;
    }

    @Test
    public void updateAppDownloadsTheBuildAndTheInstallerReportsToTheReceiver() throws Exception {
        // A stored GUID lets the activity start past the login form, so the socket event below
        // reaches a logged-in player.
        MainActivityTest.logIn("guid-7");
        // MockWebServer answers in enqueue order, so the config (version 1.10.5 and a build URL on
        // the same server) must be queued before the build it points to.
        server.enqueue(new MockResponse().setBody(new JSONObject().put("actualAppVersion", "1.10.5")
                .put("actualAppVersionBuildUrl", server.url("/builds/player.apk").toString()).toString()));
        // The build body is 50,000 zero bytes; no assertion here looks at its content.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[50_000])));
        // This is called before the update is triggered, because the installer's status has to
        // reach the app's receiver for the success toast asserted below.
        PlayerHost.reportInstallSessions(app);
        final MainActivity activity = MainActivityTest.launch();
        // This delivers updateApp with no arguments to the listeners MainActivity registered, then
        // idles the main looper.
        deliver(activity, "updateApp");

        // The config is asked for from the main looper, and the build fetched on a thread.
        await(() -> server.getRequestCount() >= 2);
        // takeRequest returns requests in arrival order, so the config fetch is first and the
        // build download second; the 10-second timeout keeps a missing request from hanging the
        // test.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().endsWith("remote-update-config.json"));
        assertEquals("/builds/player.apk", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        await(() -> "Installation Success!".equals(ShadowToast.getTextOfLatestToast()));
        // Utils.actualVersion holds the version read from the config answer, here 1.10.5.
        assertEquals("1.10.5", Utils.actualVersion);
        // The receiver deleted the downloaded build once the session ended.
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
        // The app has exactly one install session, so the update opened a single session.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void aPackageInstalledThroughUtilsGetsItsStatus() {
        final List<Integer> statuses = new ArrayList<>();
        // The receiver records the status extra of each install-complete broadcast; -1 is
        // getIntExtra's default for a missing extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(final Context context, final Intent intent) {
                statuses.add(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(Constants.ACTION_INSTALL_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        PlayerHost.reportInstallSessions(app);
        // Broadcast receivers run on the main looper, so the status only arrives once the next
        // line idles it.
        assertTrue(Utils.onInstallPackage(app, new ByteArrayInputStream(new byte[1000]), app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statuses.toString(), statuses.contains(PackageInstaller.STATUS_SUCCESS));
    }

    @Test
    public void bootStartsThePlayerAfterTheDelay() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The standard boot action and the quick-boot action are each tested in turn with the same
        // expectations.
        for (final String boot : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Constants.ACTION_QUICKBOOT_POWERON)) {
            // now is read before the send, so a trigger time of at least now plus BOOT_DELAY_MS
            // proves the alarm was pushed out by the full delay.
            final long now = System.currentTimeMillis();
            app.sendBroadcast(new Intent(boot));
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertTrue(alarm.triggerAtTime >= now + Constants.BOOT_DELAY_MS);
            // Firing the alarm sends its PendingIntent, which must start exactly one MainActivity
            // with ACTION_BOOT_LAUNCH. started() drains it, so the loop's second round sees only
            // its own launch.
            alarms.fireAlarm(alarm);
            assertEquals(Arrays.asList(MainActivity.class.getName() + " " + Constants.ACTION_BOOT_LAUNCH), started());
        }
    }

    @Test
    public void thePlayerComesBackByAlarmAfterScreenOffAndFromTheBackground() {
        MainActivityTest.logIn("guid-7");
        // The UI mode type is set to normal before any of the app's startup code runs.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // As the system does at the process's start, the manifest's startup provider runs.
        Robolectric.setupContentProvider(InitializationProvider.class, "online.ixvalin.player.androidx-startup");
        final ActivityController<MainActivity> controller = MainActivityTest.launchController();
        // The first scheduled alarm repeats every 60,000 ms, one minute, and its PendingIntent
        // carries ACTION_LAUNCH.
        final ShadowAlarmManager.ScheduledAlarm periodic = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(60_000L, periodic.interval);
        assertEquals(Constants.ACTION_LAUNCH, shadowOf(periodic.operation).getSavedIntent().getAction());
        // This discards MainActivity's own launch so the next assertion sees only what screen-off
        // starts.
        started();

        // The activity is paused first, as it would be when the screen turns off; the SCREEN_OFF
        // broadcast must then start MainActivity with ACTION_LAUNCH.
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MainActivity.class.getName() + " " + Constants.ACTION_LAUNCH), started());

        // The whole process goes to the background: AppWatcher brings the player to the front.
        controller.stop();
        // One second of main-looper time lets posted or delayed work from the move to the
        // background run. The relaunch carries no action, hence "null" in the expected name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(MainActivity.class.getName() + " null"), started());
    }

    @Test
    public void setupChecksRunInTheOrderTheCodeGives() {
        // The manufacturer value and the three registered components let the package manager
        // resolve the vendor screens the chain looks for.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        // Exact alarms are allowed up front, so that check does not add a screen to the chain.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        final PackageManager packages = app.getPackageManager();
        final ComponentName battery = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        final ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        final ComponentName popUp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        shadowOf(packages).addActivityIfNotPresent(battery);
        shadowOf(packages).addActivityIfNotPresent(autoStart);
        shadowOf(packages).addActivityIfNotPresent(popUp);
        final IntentFilter editor = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        editor.addCategory(Intent.CATEGORY_DEFAULT);
        // The pop-up screen is reached by an implicit action intent, and implicit activity starts
        // only resolve through filters that carry CATEGORY_DEFAULT, so the filter gets that
        // category.
        shadowOf(packages).addIntentFilterForActivity(popUp, editor);

        // The login form starts the chain: the runtime permissions first.
        final MainActivity activity = MainActivityTest.launch();
        final ShadowActivity shadow = shadowOf(activity);
        // Request code 2018 marks the runtime permission request, which must include
        // READ_PHONE_STATE.
        assertEquals(2018, shadow.getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        // After the grant, later checks see these permissions as held; started() then clears what
        // the launch itself started.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SCHEDULE_EXACT_ALARM);
        started();

        // Then Do Not Disturb access; its result goes on to the battery optimisation screen.
        activity.onRequestPermissionsResult(2018, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult doNotDisturb = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, doNotDisturb.intent.getAction());
        // Do Not Disturb access is started for a result under request code 3024.
        assertEquals(3024, doNotDisturb.requestCode);
        started();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // With access granted, that result moves the chain on. Battery optimisation is still on,
        // so the vendor battery component is started; it has no action, hence "null".
        shadow.receiveResult(doNotDisturb.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(battery.getClassName() + " null"), started());

        // With battery optimisation off, the overlay screen and then the auto-start screen follow.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The same result is delivered again now that battery optimisation is ignored. The battery
        // screen is skipped, and within two seconds the overlay settings action starts, followed
        // by the auto-start component.
        shadow.receiveResult(doNotDisturb.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, autoStart.getClassName() + " null"), started());

        // Once all are granted, a permissions result opens the pop-up window screen, only once.
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed as well, the two identical permission results must start the
        // pop-up editor action once between them, so the second call must not repeat it.
        activity.onRequestPermissionsResult(2018, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        activity.onRequestPermissionsResult(2018, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertEquals(Arrays.asList("miui.intent.action.APP_PERM_EDITOR"), started());
    }
}
