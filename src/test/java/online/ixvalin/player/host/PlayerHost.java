package online.ixvalin.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.QueuedWork;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.TempDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import online.ixvalin.player.activities.MainActivity;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.Utils;

/**
 * The start: runs the player under Robolectric against a signage server (the stand-in in
 * stubs/server), as the README says. It points the two address settings at -Dserver (default
 * http://127.0.0.1:3000), launches MainActivity as the launcher would, keeps the main looper
 * running in real time, and does the host's part that Robolectric leaves undone: DownloadManager
 * requests are fetched over HTTP, due alarms fire, audio tracks play in real time, SurfaceViews draw
 * on bitmaps, activities the app starts are created and their results handed back, the startup
 * provider runs, install sessions report their status, and the user's hands come from standard
 * input, one command a line:
 * type TEXT, click ID_NAME, back, allow, deny, qr TEXT, png FILE, quit. Permission dialogs and
 * the system's settings screens stand open until the user answers them. With -Dboot=true the device boots
 * instead (BOOT_COMPLETED) and the app starts itself.
 * <p>
 * {@link #main} is the device: each process of the app is a JVM of its own that runs {@link #run}.
 * When the app kills its process, that JVM halts; what Android keeps (the app's data folder, its
 * alarms and downloads, what the user granted) stays, and the device starts a new process when
 * the first alarm is due.
 * Named so that surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {PlayerHost.ProcessEnd.class, PlayerHost.RealTimeAudio.class, PlayerHost.Surfaces.class})
public class PlayerHost {
    /** In the device's folder: what the last process left when it ended. */
    private static final String KEPT = "process-end.json";
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    /** Finished downloads, handed from the fetching threads to the main thread. */
    private final ConcurrentLinkedQueue<long[]> finishedDownloads = new ConcurrentLinkedQueue<>();
    private final Set<Long> fetchedDownloads = new HashSet<>();
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private final Set<ConnectivityManager.NetworkCallback> networkCallbacks = new HashSet<>();
    /** The activities on screen, the top one last; each with the intent that started it. */
    private final Deque<Started> activities = new ArrayDeque<>();
    private Application app;
    private boolean quit;

    /** An activity on screen: the app's own, or (controller null) a system screen. */
    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(final ActivityController<? extends Activity> controller, final Intent intent, final int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** What Android keeps when the app's process ends, as the ending process left it. */
    static final class Kept {
        /** The first alarm's time on the wall clock. */
        long due = Long.MAX_VALUE;
        final List<Alarm> alarms = new ArrayList<>();
        final List<Download> downloads = new ArrayList<>();
        /** The system's settings for the app, which the user may have changed: they outlive it too. */
        final List<String> permissions = new ArrayList<>();
        boolean notificationPolicyAccess;
        boolean ignoringBatteryOptimizations;
        boolean canDrawOverlays;
        int musicVolume;
    }

    static final class Alarm {
        int type;
        long due;
        long interval;
        boolean activity;
        int requestCode;
        int flags;
        String intent;
    }

    static final class Download {
        long id;
        String uri;
        String destination;
        String title;
        String description;
        int status;
        long size;
    }

    /** The device: starts the app's processes, one after another, and hands them the typed lines. */
    public static void main(final String[] args) throws Exception {
        final File device = Files.createTempDirectory("ixvalin-device").toFile();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        startReadingCommands(lines);
        String start = Boolean.getBoolean("boot") ? "boot" : "launcher";
        while (true) {
            final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                    "-Dserver=" + System.getProperty("server", "http://127.0.0.1:3000"),
                    "-Dhost.device=" + device, "-Dhost.start=" + start, "-cp", classPath(),
                    "org.junit.runner.JUnitCore", PlayerHost.class.getName()).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
            boolean quit = false;
            try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                while (process.isAlive()) {
                    final String line = lines.poll(100, TimeUnit.MILLISECONDS);
                    if (line == null) continue;
                    quit |= line.equals("quit");
                    in.write(line + "\n");
                    in.flush();
                }
            } catch (final IOException e) {
                process.waitFor();
            }
            final File kept = new File(device, KEPT);
            if (quit || !kept.isFile()) {
                if (process.exitValue() != 0) System.exit(process.exitValue());
                return;
            }
            final long due = new Gson().fromJson(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8), Kept.class).due;
            say(due == Long.MAX_VALUE ? "the app's process has ended, and no alarm of its will start it"
                    : "the app's process has ended; its next alarm starts it in " + Math.max(0, due - System.currentTimeMillis()) / 1000 + " s");
            while (System.currentTimeMillis() < due) {
                final String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if ("quit".equals(line)) return;
                if (line != null && !line.isEmpty()) say("the app's process is not running");
            }
            start = "alarm";
        }
    }

    /** The class path that this JVM runs the start with (exec:java's class loader, else java.class.path). */
    private static String classPath() {
        final ClassLoader loader = PlayerHost.class.getClassLoader();
        if (!(loader instanceof URLClassLoader)) return System.getProperty("java.class.path");
        return Arrays.stream(((URLClassLoader) loader).getURLs()).map(url -> {
            try {
                return Paths.get(url.toURI()).toString();
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * The end of the app's process, as Android ends it: what is not yet written to the preferences
     * is written (the system did that when the activity stopped), what Android keeps is left in the
     * device's folder, and the JVM halts: none of the process's threads, timers or posted work runs on.
     */
    @Implements(android.os.Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(final int pid) {
            if (pid != android.os.Process.myPid()) return;
            QueuedWork.waitToFinish();
            final String device = System.getProperty("host.device");
            if (device != null) {
                try {
                    Files.write(new File(device, KEPT).toPath(), new Gson().toJson(keep(RuntimeEnvironment.getApplication()))
                            .getBytes(StandardCharsets.UTF_8));
                } catch (final Exception e) {
                    say("process end: " + e);
                }
            }
            say("the app has killed its process");
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * The device's audio output: what is written to a track plays at its sample rate from play()
     * on. The head advances with the wall clock and never passes the frames written (Robolectric
     * counts them all as played at once); pause() holds it, stop() lets it play out what is written,
     * and flush() drops what is written unless the track plays.
     */
    @Implements(AudioTrack.class)
    public static class RealTimeAudio extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        /** The head's position when it last started, held or took more frames. */
        private long played;
        /** When the head last started or took more frames, in System.nanoTime; -1 while it holds. */
        private long since = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            final long written = super.getPlaybackHeadPosition();
            if (since < 0) return (int) Math.min(played, written);
            return (int) Math.min(written, played + (System.nanoTime() - since) * track.getSampleRate() / 1_000_000_000L);
        }

        /** The head goes on from where it is now: one that ran out of frames waits for the next. */
        private void holdAt(final boolean moving) {
            played = getPlaybackHeadPosition();
            since = moving ? System.nanoTime() : -1;
        }

        @Implementation
        protected void native_start() {
            holdAt(true);
        }

        @Implementation
        protected void native_pause() {
            holdAt(false);
        }

        @Implementation
        @Override
        protected void flush() {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) return;
            super.flush();
            played = 0;
        }

        @Implementation
        @Override
        protected int native_write_byte(final byte[] audioData, final int offsetInBytes, final int sizeInBytes, final int format, final boolean isBlocking) {
            holdAt(since >= 0);
            return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        }

        @Implementation
        @Override
        protected int native_write_native_bytes(final ByteBuffer audioData, final int positionInBytes, final int sizeInBytes, final int format, final boolean blocking) {
            holdAt(since >= 0);
            return super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, blocking);
        }

        /** The frame the head is at, and when (System.nanoTime, the player's clock). */
        @Implementation
        protected int native_get_timestamp(final long[] longArray) {
            longArray[1] = System.nanoTime();
            longArray[0] = getPlaybackHeadPosition();
            return AudioTrack.SUCCESS;
        }
    }

    /** The window system's surface for each SurfaceView: {@link Frames}. */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        private final Frames frames = new Frames();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return frames;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return frames;
        }
    }

    /**
     * A SurfaceView's surface while the start shows it: a bitmap of the view's size that
     * lockCanvas() draws on. unlockCanvasAndPost() keeps the frame for png, and, as the display
     * takes a frame each 1/60 s, returns when the next may be drawn.
     */
    static final class Frames extends ShadowSurfaceView.FakeSurfaceHolder {
        private Bitmap drawn;
        private Bitmap posted;

        /** The surface is created with this size, or released (0 by 0). */
        synchronized void setSize(final int width, final int height) {
            drawn = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
            posted = null;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            return drawn == null ? null : new Canvas(drawn);
        }

        @Override
        public void unlockCanvasAndPost(final Canvas canvas) {
            synchronized (this) {
                if (drawn != null) posted = drawn.copy(Bitmap.Config.ARGB_8888, false);
            }
            try {
                Thread.sleep(1000 / 60);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** The last posted frame, at the view's place in the window. */
        synchronized void drawPosted(final Canvas canvas, final View view) {
            if (posted == null) return;
            final int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.drawBitmap(posted, at[0], at[1], null);
        }
    }

    /**
     * What outlives the app's process: its alarms that have a PendingIntent, its downloads, and
     * the system's settings for it.
     */
    private static Kept keep(final Application app) {
        final Kept kept = new Kept();
        for (final ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (scheduled.operation == null) continue;
            final ShadowPendingIntent operation = shadowOf(scheduled.operation);
            final Alarm alarm = new Alarm();
            alarm.type = scheduled.type;
            alarm.due = isWallClock(scheduled.type) ? scheduled.triggerAtTime
                    : System.currentTimeMillis() + scheduled.triggerAtTime - SystemClock.elapsedRealtime();
            alarm.interval = scheduled.interval;
            alarm.activity = operation.isActivity();
            alarm.requestCode = operation.getRequestCode();
            alarm.flags = operation.getFlags();
            alarm.intent = operation.getSavedIntent().toUri(Intent.URI_INTENT_SCHEME);
            kept.alarms.add(alarm);
            kept.due = Math.min(kept.due, alarm.due);
        }
        for (final Map.Entry<Long, DownloadManager.Request> entry
                : requests(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))).entrySet()) {
            final ShadowDownloadManager.ShadowRequest shadow = shadowOf(entry.getValue());
            final Download download = new Download();
            download.id = entry.getKey();
            download.uri = shadow.getUri().toString();
            download.destination = shadow.getDestination().getPath();
            download.title = String.valueOf(shadow.getTitle());
            download.description = String.valueOf(shadow.getDescription());
            download.status = shadow.getStatus();
            download.size = shadow.getTotalSize();
            kept.downloads.add(download);
        }
        try {
            for (final String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) kept.permissions.add(permission);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        kept.notificationPolicyAccess = app.getSystemService(NotificationManager.class).isNotificationPolicyAccessGranted();
        kept.ignoringBatteryOptimizations = app.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(app.getPackageName());
        kept.canDrawOverlays = Settings.canDrawOverlays(app);
        kept.musicVolume = app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
        return kept;
    }

    /**
     * What the last process left, handed to this one as Android keeps it: the downloads under
     * their ids (those still running are fetched again), the alarms and the system's settings.
     */
    private void restore(final Kept kept) throws Exception {
        final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long next = 1;
        for (final Download download : kept.downloads) {
            for (; next < download.id; next++) skipDownloadId(downloads);
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.uri))
                    .setDestinationUri(Uri.fromFile(new File(download.destination)))
                    .setTitle(download.title).setDescription(download.description);
            next = downloads.enqueue(request) + 1;
            if (download.status == DownloadManager.STATUS_SUCCESSFUL || download.status == DownloadManager.STATUS_FAILED) {
                shadowOf(request).setStatus(download.status);
                shadowOf(request).setTotalSize(download.size);
                shadowOf(request).setBytesSoFar(download.size);
                fetchedDownloads.add(download.id);
            }
        }
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (final Alarm alarm : kept.alarms) {
            final Intent intent = Intent.parseUri(alarm.intent, Intent.URI_INTENT_SCHEME);
            final PendingIntent operation = alarm.activity ? PendingIntent.getActivity(app, alarm.requestCode, intent, alarm.flags)
                    : PendingIntent.getBroadcast(app, alarm.requestCode, intent, alarm.flags);
            final long trigger = isWallClock(alarm.type) ? alarm.due : SystemClock.elapsedRealtime() + alarm.due - System.currentTimeMillis();
            if (alarm.interval > 0) alarms.setRepeating(alarm.type, trigger, alarm.interval, operation);
            else alarms.setExact(alarm.type, trigger, operation);
        }
        shadowOf(app).grantPermissions(kept.permissions.toArray(new String[0]));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(kept.notificationPolicyAccess);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), kept.ignoringBatteryOptimizations);
        ShadowSettings.setCanDrawOverlays(kept.canDrawOverlays);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, kept.musicVolume, 0);
        say("restored " + kept.alarms.size() + " alarm(s) and " + kept.downloads.size() + " download(s) of the last process");
    }

    /** Uses up the next download id, as a request that was removed. */
    private static void skipDownloadId(final DownloadManager downloads) {
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    /** The app's download requests by id, in order. */
    private static Map<Long, DownloadManager.Request> requests(final ShadowDownloadManager shadow) {
        final Map<Long, DownloadManager.Request> requests = new TreeMap<>();
        for (long id = 1; requests.size() < shadow.getRequestCount() && id < 100_000; id++) {
            final DownloadManager.Request request = shadow.getRequest(id);
            if (request != null) requests.put(id, request);
        }
        return requests;
    }

    private static boolean isWallClock(final int type) {
        return type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final String device = System.getProperty("host.device");
        if (device != null) {
            // Each process's data folder is the device's one, so the app finds its files and
            // preferences at the paths it stored; the application is created after this.
            final Field basePath = TempDirectory.class.getDeclaredField("basePath");
            basePath.setAccessible(true);
            basePath.set(RuntimeEnvironment.getTempDirectory(), Paths.get(device));
        }
        app = RuntimeEnvironment.getApplication();
        pointAtServer();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The device has a back camera, and the user has let the app use it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The device is a plain one, not a TV or a car: its UI mode is normal.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // The user has let the app set exact alarms, and the storage is this machine's disk.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The music volume starts at Android's default, as on a new device.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC,
                AudioSystem.getDefaultStreamVolume(AudioManager.STREAM_MUSIC), 0);
        // Android's Settings app, whose power usage screen the app looks for before it opens it.
        final ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        final IntentFilter powerUsage = new IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY);
        powerUsage.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, powerUsage);
        final File disk = new File(".").getAbsoluteFile();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        // A device's download ids start at 1 (the app reads 0 as "none"); Robolectric's start at 0.
        final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        skipDownloadId(downloads);
        final File kept = device == null ? null : new File(device, KEPT);
        if (kept != null && kept.isFile()) {
            restore(new Gson().fromJson(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8), Kept.class));
            Files.delete(kept.toPath());
        }
        startReadingCommands(commands);

        reportInstallSessions(app);
        // As the system does at the process's start, the manifest's startup provider runs.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        final String start = System.getProperty("host.start", Boolean.getBoolean("boot") ? "boot" : "launcher");
        if (start.equals("boot")) {
            // The device has just booted: the app starts itself.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            say("booted");
        } else if (start.equals("launcher")) {
            final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
            activities.addLast(new Started(Robolectric.buildActivity(MainActivity.class, launcher).setup(), launcher, -1));
        }
        say("started; commands: type TEXT, click ID_NAME, back, allow, deny, qr TEXT, png FILE, quit");

        long last = System.nanoTime();
        // Until quit, or until the app kills its process (ProcessEnd): the process may outlive its activities.
        while (!quit) {
            final long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            String command;
            while ((command = commands.poll()) != null) {
                onCommand(command);
            }
            pointAtServer();
            pumpDownloads();
            fireDueAlarms();
            pumpActivities();
            pumpNetworkCallbacks();
            if (top() != null) pumpSurfaces(top().getWindow().getDecorView());
            Thread.sleep(20);
        }
        say("quit");
    }

    /**
     * The installer's report: Robolectric's package installer ends each committed session at once
     * but sends its status receiver no status; the host sends it the session's result.
     */
    public static void reportInstallSessions(final Application app) {
        final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(final int sessionId) { }
            @Override public void onBadgingChanged(final int sessionId) { }
            @Override public void onActiveChanged(final int sessionId, final boolean active) { }
            @Override public void onProgressChanged(final int sessionId, final float progress) { }

            @Override
            public void onFinished(final int sessionId, final boolean success) {
                say("install session " + sessionId + (success ? " succeeded" : " failed"));
                try {
                    final Field sessions = ShadowPackageInstaller.class.getDeclaredField("sessions");
                    sessions.setAccessible(true);
                    final Object session = Shadow.extract(((java.util.Map<?, ?>) sessions.get(shadowOf(installer))).get(sessionId));
                    final Field receiver = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("statusReceiver");
                    receiver.setAccessible(true);
                    ((IntentSender) receiver.get(session)).sendIntent(app, 0, new Intent()
                            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                            .putExtra(PackageInstaller.EXTRA_STATUS, success ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE),
                            null, null);
                } catch (final Exception e) {
                    say("install session " + sessionId + ": " + e);
                }
            }
        });
    }

    /** The address settings, set again whenever the app has wiped its preferences (resetApp). */
    private void pointAtServer() {
        if (!PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.PREF_SOCKET_URL)) {
            final String server = System.getProperty("server", "http://127.0.0.1:3000");
            Utils.setPreference(app, Constants.PREF_SOCKET_URL, server);
            Utils.setPreference(app, Constants.PREF_API_URL, server);
        }
    }

    /** Standard input's lines go to the queue, from a thread of their own. */
    private static void startReadingCommands(final Queue<String> commands) {
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line.trim());
                }
            } catch (final Exception e) {
                say("standard input: " + e);
            }
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();
    }

    /** The app's activity that is highest on screen. */
    private Activity top() {
        for (final Iterator<Started> it = activities.descendingIterator(); it.hasNext(); ) {
            final Started started = it.next();
            if (started.controller != null) return started.controller.get();
        }
        return null;
    }

    /** The system screen on top (the permission dialog is one), or null when the app is on top. */
    private Started screen() {
        return activities.isEmpty() || activities.peekLast().controller != null ? null : activities.peekLast();
    }

    private static boolean isPermissionDialog(final Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    private static String describe(final Intent intent) {
        return isPermissionDialog(intent)
                ? "the permission dialog " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                : "the screen " + (intent.getAction() != null ? intent.getAction() : String.valueOf(intent.getComponent()));
    }

    /** The app's open dialogs, the top one last. */
    private static List<Dialog> openDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    /**
     * The system screen on top closes, as the user leaves it: having allowed what it asks for, or
     * not. The app's activity below gets its result and comes to the front again.
     */
    private void closeScreen(final boolean allow) {
        final Started screen = activities.removeLast();
        final boolean dialog = isPermissionDialog(screen.intent);
        final String[] permissions = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) grant(screen.intent, permissions);
        say(describe(screen.intent) + (allow ? ": allowed" : dialog ? ": denied" : ": left unchanged"));
        final Started below = activities.peekLast();
        if (below == null || below.controller == null) return;
        final Activity activity = below.controller.get();
        Intent result = null;
        if (dialog) {
            result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, Arrays.stream(permissions).mapToInt(activity::checkSelfPermission).toArray());
        }
        if (screen.requestCode >= 0) shadowOf(activity).receiveResult(screen.intent, dialog ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        // The permission dialog only paused the activity below it; a screen stopped it.
        if (!dialog) below.controller.restart().start();
        below.controller.resume();
    }

    /** What the user turns on where the screen asks for it, where Robolectric models it. */
    private void grant(final Intent intent, final String[] permissions) {
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
            return;
        }
        switch (String.valueOf(intent.getAction())) {
            case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
                break;
            case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
            case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
            case Intent.ACTION_POWER_USAGE_SUMMARY:
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                break;
            case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM:
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
                break;
            default:
                say("allow: nothing that this screen turns on is modelled here");
        }
    }

    private void onCommand(final String line) throws Exception {
        if (line.isEmpty()) return;
        final String[] parts = line.split(" ", 2);
        final String arg = parts.length > 1 ? parts[1] : "";
        final Activity activity = top();
        final Started screen = screen();
        if (screen != null && !parts[0].equals("png") && !parts[0].equals("quit")) {
            // A system screen has the user's hands until they leave it.
            if (parts[0].equals("allow") || parts[0].equals("deny") || parts[0].equals("back")) {
                closeScreen(parts[0].equals("allow"));
            } else {
                say(describe(screen.intent) + " is open: allow, deny or back");
            }
            return;
        }
        if (activity == null && !parts[0].equals("quit")) {
            say("no activity is on screen");
            return;
        }
        final List<Dialog> dialogs = openDialogs();
        final Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        switch (parts[0]) {
            case "type": {
                final View root = activity.getWindow().getDecorView();
                if (root.findFocus() == null) {
                    // As the window does when it gains the focus: its first focusable view takes it.
                    root.requestFocus();
                }
                final View focus = root.findFocus();
                if (!(focus instanceof EditText)) {
                    say("type: no text field has the focus");
                    return;
                }
                final EditText field = (EditText) focus;
                field.setText(arg);
                final int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "click": {
                // An open dialog takes the clicks; its buttons have Android's ids (button1 is OK).
                int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
                if (id == 0) id = activity.getResources().getIdentifier(arg, "id", "android");
                final View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
                if (view == null) {
                    say("click: no view " + arg);
                } else if (!view.performClick()) {
                    say("click: " + arg + " has no click listener");
                }
                break;
            }
            case "back": {
                // The top dialog gets the key first (one that is not cancelable stays open).
                final Window.Callback target = dialog != null ? dialog : activity;
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                if (dialog != null && dialog.isShowing()) say("back: the dialog stays open");
                break;
            }
            case "allow":
            case "deny":
                say(parts[0] + ": no permission dialog or settings screen is open");
                break;
            case "png":
                writePng(activity, new File(arg.isEmpty() ? "screen.png" : arg));
                break;
            case "qr":
                say(handQrCode(activity, arg) ? "qr: handed to the detector's processor" : "qr: no detector is running");
                break;
            case "quit":
                quit = true;
                break;
            default:
                say("unknown command: " + line);
        }
    }

    /**
     * Google Play services' detector does not run here, so the host hands the code to the
     * detector's processor as the detector would on a frame that shows it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean handQrCode(final Activity activity, final String text) throws Exception {
        final Field sourceField = activity.getClass().getDeclaredField("mCameraSource");
        sourceField.setAccessible(true);
        final Object source = sourceField.get(activity);
        if (source == null) return false;
        final Field detectorField = source.getClass().getDeclaredField("mDetector");
        detectorField.setAccessible(true);
        final Detector<?> detector = (Detector<?>) detectorField.get(source);
        Detector.Processor processor = null;
        for (final Field field : Detector.class.getDeclaredFields()) {
            if (Detector.Processor.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                processor = (Detector.Processor) field.get(detector);
            }
        }
        if (processor == null) return false;
        final Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.displayValue = text;
        final SparseArray<Barcode> items = new SparseArray<>();
        items.put(text.hashCode(), barcode);
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        return true;
    }

    private void writePng(final Activity activity, final File file) throws Exception {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The surfaces of its shown SurfaceViews, each at the view's place.
        for (final SurfaceView surfaceView : surfaces) {
            if (surfaceView.getRootView() == root) ((Frames) surfaceView.getHolder()).drawPosted(canvas, surfaceView);
        }
        // The app's dialogs above it, as the window manager shows them: centred, the screen dimmed behind.
        for (final Dialog dialog : openDialogs()) {
            final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * attributes.dimAmount), 0, 0, 0));
            }
            final View decor = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("png: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Each new request is fetched on a thread of its own; its end is marked here, on the main thread. */
    private void pumpDownloads() {
        final DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        final ShadowDownloadManager shadow = shadowOf(manager);
        for (final Map.Entry<Long, DownloadManager.Request> entry : requests(shadow).entrySet()) {
            final long downloadId = entry.getKey();
            if (fetchedDownloads.add(downloadId)) {
                final ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(entry.getValue());
                shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
                final String uri = shadowRequest.getUri().toString();
                final File destination = new File(shadowRequest.getDestination().getPath());
                new Thread(() -> finishedDownloads.add(new long[]{downloadId, fetch(uri, destination)}), "host-download-" + downloadId).start();
            }
        }
        long[] finished;
        while ((finished = finishedDownloads.poll()) != null) {
            final DownloadManager.Request request = shadow.getRequest(finished[0]);
            if (request == null) continue;
            final ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            shadowRequest.setStatus(finished[1] < 0 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
            shadowRequest.setTotalSize(Math.max(finished[1], 0));
            shadowRequest.setBytesSoFar(Math.max(finished[1], 0));
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finished[0]));
        }
    }

    /**
     * The window system's part for SurfaceViews (the camera preview, the ticker): a surface is
     * created when the view is shown with a size, and destroyed when it is hidden.
     */
    private void pumpSurfaces(final View view) {
        if (view instanceof SurfaceView) {
            final SurfaceView surfaceView = (SurfaceView) view;
            final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            final boolean shown = surfaceView.isShown() && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0;
            if (shown && surfaces.add(surfaceView)) {
                if (holder instanceof Frames) ((Frames) holder).setSize(surfaceView.getWidth(), surfaceView.getHeight());
                for (final SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
            } else if (!shown && surfaces.remove(surfaceView)) {
                for (final SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
                if (holder instanceof Frames) ((Frames) holder).setSize(0, 0);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pumpSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** As on a device with a network, each network callback the app registers hears of it at once. */
    private void pumpNetworkCallbacks() {
        final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (final ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (networkCallbacks.add(callback)) callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    /** Returns the bytes written, or -1 on failure. */
    private static long fetch(final String uri, final File destination) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                say("download " + uri + ": HTTP " + connection.getResponseCode());
                return -1;
            }
            destination.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            say("downloaded " + uri + " -> " + destination);
            return destination.length();
        } catch (final Exception e) {
            say("download " + uri + ": " + e);
            return -1;
        }
    }

    private void fireDueAlarms() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>();
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            final long now = isWallClock(alarm.type) ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) due.add(alarm);
        }
        for (final ShadowAlarmManager.ScheduledAlarm alarm : due) {
            say("alarm fired: " + alarm.operation);
            alarms.fireAlarm(alarm);
        }
    }

    /**
     * Creates each activity the app starts, hands results back to the requester when the
     * started one finishes, and delivers a start of the running MainActivity (singleTask) as a new
     * intent.
     */
    private void pumpActivities() {
        // A start for a result stands in both lists: it is taken from the first only. The top
        // activity's list is read again after each start, as a started activity may ask for one.
        final List<Intent> forResults = new ArrayList<>();
        Intent started;
        do {
            final Activity requester = top();
            ShadowActivity.IntentForResult forResult;
            while (requester != null && (forResult = shadowOf(requester).getNextStartedActivityForResult()) != null) {
                forResults.add(forResult.intent);
                onStarted(forResult.intent, forResult.requestCode);
            }
            final Intent intent = started = shadowOf(app).getNextStartedActivity();
            if (intent != null && forResults.stream().noneMatch(f -> f == intent || f.filterEquals(intent))) onStarted(intent, -1);
        } while (started != null);
        while (activities.size() > 1 && activities.peekLast().controller != null && top().isFinishing()) {
            final Started finished = activities.removeLast();
            final Activity activity = finished.controller.get();
            final Started below = activities.peekLast();
            finished.controller.pause().stop().destroy();
            if (below.controller == null) continue;
            if (finished.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(finished.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            below.controller.restart().start().resume();
        }
        if (activities.size() == 1 && top() != null && top().isFinishing()) {
            activities.peek().controller.pause().stop().destroy();
            activities.clear();
        }
        // An activity that finishes below a system screen is destroyed there; the permission dialog
        // had only paused it, a screen had stopped it.
        final List<Started> stack = new ArrayList<>(activities);
        for (int i = 0; i < stack.size() - 1; i++) {
            final Started below = stack.get(i);
            final Started above = stack.get(i + 1);
            if (below.controller == null || above.controller != null || !below.controller.get().isFinishing()) continue;
            if (isPermissionDialog(above.intent)) below.controller.stop();
            activities.remove(below);
            below.controller.destroy();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void onStarted(final Intent intent, final int requestCode) {
        final String className = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        final Class<? extends Activity> type;
        try {
            type = className == null || !className.startsWith(app.getPackageName())
                    ? null : (Class<? extends Activity>) Class.forName(className);
        } catch (final ClassNotFoundException e) {
            say("start: no class " + className);
            return;
        }
        final Started below = activities.peekLast();
        if (type == null) {
            // Another app's activity: a system screen (the permission dialog is one), which the
            // user leaves with allow, deny or back. The dialog only pauses the activity below it.
            say("start: " + describe(intent) + " is open: allow, deny or back");
            if (below != null && below.controller != null) {
                below.controller.pause();
                if (!isPermissionDialog(intent)) below.controller.stop();
            }
            activities.addLast(new Started(null, intent, requestCode));
            return;
        }
        for (final Started running : activities) {
            if (running.controller != null && running.controller.get().getClass() == type && type == MainActivity.class) {
                say("start: new intent for " + type.getSimpleName() + " " + intent.getAction());
                running.controller.newIntent(intent);
                return;
            }
        }
        say("start: " + type.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        if (below != null && below.controller != null) below.controller.pause().stop();
        activities.addLast(new Started(Robolectric.buildActivity((Class) type, intent).setup(), intent, requestCode));
    }

    static void say(final String message) {
        System.out.println("host: " + message);
    }
}
