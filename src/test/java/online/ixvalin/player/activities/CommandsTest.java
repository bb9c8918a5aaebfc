/*
 * Drives MainActivity through server commands delivered as socket events, then checks the views,
 * preferences, system services and the events the activity sends back. Each test reuses
 * MainActivityTest's setup and login, starts a MockWebServer and stores its URL as the API base,
 * so REST calls land locally; tearDown stops both. Work on background threads is waited for with
 * await, which alternates short sleeps with draining the Robolectric main looper. Private activity
 * state is read through field, which ContentTest also imports. In setUp the server must be started
 * before its URL is read, and the URL stored before any activity is launched.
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

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import online.ixvalin.player.R;
import online.ixvalin.player.logs.FileTimberLogger;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.Utils;

/** The server's commands (J9-J16) through MainActivity's listeners; REST calls go to a local server. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Used only for its setUp and tearDown, so these tests run in the same environment and
     * logged-in state as MainActivityTest's own.
     */
    private final MainActivityTest launcher = new MainActivityTest();
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        launcher.setUp();
        server.start();
        // Stored before login and before any launch, so every REST call the activity makes goes to
        // this test's local server.
        Utils.setPreference(app, Constants.PREF_API_URL, server.url("/").toString());
        MainActivityTest.logIn("guid-7");
    }

    @After
    public void tearDown() throws Exception {
        launcher.tearDown();
        server.shutdown();
    }

    /** Runs the main looper while background threads work, until done or about 10 s have passed. */
    static void await(final BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the roughly 10 s bound. The condition is checked before each
        // sleep, so one that already holds returns at once.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Results that background threads post to the main thread only run when the paused
            // Robolectric looper is idled; without this the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * getDeclaredField sees only fields declared on MainActivity itself and throws
     * NoSuchFieldException for an unknown name. A static field can be read this way too, since the
     * activity argument is then ignored.
     */
    static Object field(final MainActivity activity, final String name) throws Exception {
        final Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void infoPanelShowsAndHidesAndDeviceInfoIsSentEachTick() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "infoOn");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_info_panel).getVisibility());
        assertEquals("123456789012", ((TextView) activity.findViewById(R.id.dip_device_id)).getText().toString());
        deliver(activity, "infoOff");
        assertEquals(View.GONE, activity.findViewById(R.id.device_info_panel).getVisibility());

        // Counting the deviceInfo events first makes the index below point at the event sent by
        // this tick, not at one sent earlier.
        final int before = sent(activity, "deviceInfo").size();
        ((Runnable) field(activity, "mDownloadsMonitorManager")).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new JSONObject((String) sent(activity, "deviceInfo").get(before)).has("downloads"));
    }

    @Test
    public void downloadStatusPreferencesHideTheMonitor() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        final TextView monitor = activity.findViewById(R.id.downloads_monitor);
        final Runnable tick = (Runnable) field(activity, "mDownloadsMonitorManager");
        // One tracked download that has not finished keeps the monitor on screen.
        ((java.util.Map<Long, Object>) field(activity, "mCurrentDownloads")).put(1L, new online.ixvalin.player.entities.Media());
        tick.run();
        assertEquals(View.VISIBLE, monitor.getVisibility());
        // With status "true" and timeout "0", the next tick hides the monitor although the tracked
        // download is still unfinished.
        deliver(activity, "downloadStatusPreferences", new JSONObject().put("status", "true").put("timeout", "0"));
        tick.run();
        assertEquals(View.GONE, monitor.getVisibility());
    }

    @Test
    public void previewIsABase64Jpeg() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "getPreview");
        // The preview is produced off the main thread, so the test waits until at least one
        // preview event has been sent.
        await(() -> !sentOrEmpty(activity, "preview"));
        final String preview = (String) sent(activity, "preview").get(0);
        assertTrue(preview.startsWith("data:image;base64,"));
        final byte[] jpeg = Base64.decode(preview.substring("data:image;base64,".length()), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the decoded bytes are checked to begin
        // as a JPEG file.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /**
     * Returns true while no event of that name has been sent; callers negate it. sent declares
     * checked exceptions, so this wrapper lets it run inside a BooleanSupplier and turns any
     * failure into an AssertionError.
     */
    private static boolean sentOrEmpty(final MainActivity activity, final String event) {
        try {
            return sent(activity, event).isEmpty();
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void screenshotIsPutToTheUploadUrl() throws Exception {
        // An empty 200 response is queued to answer the screenshot PUT. MockWebServer hands out
        // queued responses in order.
        server.enqueue(new MockResponse());
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "uploadScreenshotToUrl", new JSONObject().put("uploadUrl", server.url("/up/s.jpg").toString())
                .put("uploadId", "u-1").put("timeoutReset", true));
        final RecordedRequest put = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", put.getMethod());
        assertEquals("image/jpeg", put.getHeader("Content-Type"));
        await(() -> !sentOrEmpty(activity, "screenshotUploaded"));
        // The acknowledgement is a JSON string that carries the uploadId given in the command.
        assertEquals("u-1", new JSONObject((String) sent(activity, "screenshotUploaded").get(0)).getString("uploadId"));
    }

    @Test
    public void statisticsArePostedWhenTheNetworkReturnsUntilStatOff() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // A non-ASCII corporation name, which must appear after the last slash of the User-Agent
        // header.
        Utils.setPreference(app, "ixvalin_corp_name", "\u0417\u0430\u043b");
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "statOn");
        final online.ixvalin.player.viewmodel.MainViewModel model =
                (online.ixvalin.player.viewmodel.MainViewModel) field(activity, "mainViewModel");
        // A single record for media 103, which the posted body must contain.
        model.addRecord(103, 10, 5000);
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling onAvailable on every registered callback stands in for the network coming back,
        // which is what starts the statistics upload.
        for (final ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // The upload waits 10 s before it starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        final RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/stats/v1/records", post.getPath());
        assertEquals("guid-7", post.getHeader("Authorization"));
        assertTrue(post.getHeader("User-Agent").endsWith("/\u0417\u0430\u043b"));
        final JSONObject body = new JSONObject(post.getBody().readUtf8());
        assertEquals(103, body.getJSONArray("records").getJSONObject(0).getLong("media"));

        // After statOff the record list is empty: the uploaded record is gone, and record 104 was
        // not kept.
        deliver(activity, "statOff");
        model.addRecord(104, 10, 5000);
        assertTrue(model.getRecords().isEmpty());
    }

    @Test
    public void theStatisticsNetworkCallbackGoesWithTheActivity() {
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final org.robolectric.android.controller.ActivityController<MainActivity> controller = MainActivityTest.launchController();
        // The count is taken while the activity lives. Destroying it must remove exactly one
        // callback.
        final int registered = shadowOf(connectivity).getNetworkCallbacks().size();
        controller.pause().stop().destroy();
        assertEquals(registered - 1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void deviceLogsAreWrittenAndUploaded() throws Exception {
        final String uploadUrl = server.url("/uploads/log.txt").toString();
        // Two responses in order: the first answers the upload-link request with JSON whose
        // uploadUrl points back at this server, the second answers the PUT of the log file.
        server.enqueue(new MockResponse().setBody(new JSONObject().put("uploadUrl", uploadUrl).toString()));
        server.enqueue(new MockResponse());
        final MainActivity activity = MainActivityTest.launch();
        // logsCollection 1 turns collection on, with an upload interval of 1 and a retention time
        // of 3600.
        deliver(activity, "logsCollectionSettings", new JSONObject().put("logsCollection", 1)
                .put("logsCollectionUploadInterval", 1).put("logsCollectionRetentionTime", 3600));
        // The upload timer ticks on its own thread and the upload runs from the main looper.
        await(() -> server.getRequestCount() >= 2);
        // Requests are taken in arrival order: the link request comes first, then the PUT to the
        // returned URL.
        final RecordedRequest link = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(link.getPath().endsWith("/logs/upload-url"));
        // This header carries a "Device " prefix, while the statistics POST sends the bare guid.
        assertEquals("Device guid-7", link.getHeader("Authorization"));
        final RecordedRequest put = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", put.getMethod());
        // The file logger wrote what was logged once collection began.
        assertTrue(put.getBody().readUtf8().contains("Collection has been started"));
    }

    @Test
    public void aLogAfterASnapshotKeepsTheLinesBeforeIt() throws Exception {
        // The logger is used directly, without an activity, against the application context's logs
        // directory.
        final FileTimberLogger logger = new FileTimberLogger(app);
        logger.startCollecting(true);
        logger.i("first line");
        // A snapshot is taken between two writes. The check is that the line written before it is
        // still on disk after the next write and close.
        logger.dumpFile();
        logger.i("second");
        logger.close();
        final StringBuilder logs = new StringBuilder();
        // Every file in the logs directory is read, so the check does not depend on which file
        // holds the line.
        for (final File file : FileUtils.getDeviceLogsDir(app).listFiles()) logs.append(new String(Files.readAllBytes(file.toPath())));
        // Passing the logs as the message shows what was on disk when the assertion fails.
        assertTrue(logs.toString(), logs.toString().contains("first line"));
    }

    @Test
    public void aZeroUploadIntervalAfterAnotherDoesNotCrash() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run. The finally
        // block removes the handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            final MainActivity activity = MainActivityTest.launch();
            deliver(activity, "logsCollectionSettings", new JSONObject().put("logsCollection", 1)
                    .put("logsCollectionUploadInterval", 5).put("logsCollectionRetentionTime", 3600));
            // The second settings command replaces the running 5-interval schedule with an
            // interval of 0.
            deliver(activity, "logsCollectionSettings", new JSONObject().put("logsCollection", 1)
                    .put("logsCollectionUploadInterval", 0).put("logsCollectionRetentionTime", 3600));
            // Comparing against an empty list puts any collected throwables into the failure
            // message.
            assertEquals(new ArrayList<>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void muteAndUnmuteSetTheStreamVolume() throws Exception {
        // Notification-policy access is granted before launch, so the volume changes run with that
        // permission held.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts at a non-zero volume, so mute has something to change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "mute");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        deliver(activity, "unmute");
        // Unmute sets half the maximum, rounded down by integer division, not the 5 held before
        // mute. A maximum of 15, for example, gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void resetWipesAndRestartRelaunchesThroughTheAlarm() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // A service-worker cache directory is created under the WebView data so the reset has
        // something to delete.
        final File serviceWorkerCache = new File(app.getApplicationInfo().dataDir, "app_webview/Service Worker/CacheStorage");
        assertTrue(serviceWorkerCache.mkdirs());
        deliver(activity, "resetApp");
        assertFalse(serviceWorkerCache.exists());
        // The reset clears the stored guid and brings the login form back.
        assertEquals("", Utils.getPreference(app, "ixvalin_guid", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());

        deliver(activity, "restartApp");
        assertTrue(activity.isFinishing());
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean launch = false;
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The |= keeps the flag set once any scheduled alarm matches, so extra alarms
            // scheduled by the launch do not matter.
            launch |= alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
                    && "ixvalin.online.intent.action.LAUNCH".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(launch);
    }

    @Test
    public void awaitResumeNameAndRefresh() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "awaitApp");
        assertTrue(Utils.getBooleanPreference(app, "ixvalin_await_app", false));
        // awaitApp sets the await flag and clears the stored input id.
        assertEquals("", Utils.getPreference(app, "ixvalin_input_id", ""));

        deliver(activity, "resumeApp", new JSONObject().put("inputId", "210987654321"));
        assertFalse(Utils.getBooleanPreference(app, "ixvalin_await_app", true));
        // The inputId from resumeApp is sent back in the cred event.
        assertEquals("210987654321", lastSent(activity, "cred").getString("inputId"));

        deliver(activity, "newName", new JSONObject().put("name", "Hall"));
        assertEquals("Hall", Utils.getPreference(app, "ixvalin_corp_name", ""));

        deliver(activity, "refresh");
        assertNotNull(lastSent(activity, "cred"));
    }

    @Test
    public void limitsResetAndShowTheServersMessage() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // The limit command clears the guid and shows a dialog whose title comes from a string
        // resource and whose message is the server's text.
        deliver(activity, "multiCastLimit", new JSONObject().put("message", "Too many devices"));
        assertEquals("", Utils.getPreference(app, "ixvalin_guid", ""));
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_title_check_limit),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Too many devices", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
