package online.ixvalin.player.activities;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.socket.client.Socket;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import online.ixvalin.player.R;
import online.ixvalin.player.deviceLogs.DeviceLogsViewModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.entities.Showtime;
import online.ixvalin.player.utils.AppSettingsUtils;
import online.ixvalin.player.utils.AutoStartSettings;
import online.ixvalin.player.utils.BatterySettingsUtils;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.CustomImageView;
import online.ixvalin.player.views.Marquee;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;

    private final FileUtils fileUtils = FileUtils.INSTANCE;

    private AlertDialog mAlertDialog;
    protected Context context;

    private final AtomicBoolean isRestartFallback = new AtomicBoolean();
    private final AtomicBoolean isRestartVisual = new AtomicBoolean();
    private final AtomicBoolean isRestartAudio = new AtomicBoolean();
    private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();

    /**
     * Static, so these players are shared by every instance of this activity and outlive any
     * single one.
     */
    private static ExoPlayer mVisualPlayer;
    private static ExoPlayer mVisualPlayerFallback;
    private static ExoPlayer mAudioPlayer;
    private static ExoPlayer mStreamOverlayPlayer;

    private final AtomicBoolean isVisualStarted = new AtomicBoolean();
    private final AtomicBoolean isAudioStarted = new AtomicBoolean();

    private long mCurrentPlaylistId;
    private long mCurrentVideoId;
    private String mCurrentVideoPath;
    private long mCurrentAudioId;

    private Item mCurrentStreamItem;

    private final LinkedList<Item> mVisualPlaylist = new LinkedList<>();
    private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();

    /**
     * Ids of items that failed to play. The sets are concurrent and sorted, and adding an id twice
     * has no effect.
     */
    private final Set<Long> mFailedVideo = new ConcurrentSkipListSet<>();
    private final Set<Long> mFailedAudio = new ConcurrentSkipListSet<>();
    /**
     * Concurrent map, because entries may be added off the UI thread.
     */
    private final Map<String, Drawable> mIxvalinFallback = new ConcurrentHashMap<>();

    private Pair<Long, Long> startTimeShowVideo;
    private Pair<Long, Long> startTimeShowImage;

    private WebMessagePort port;

    private RequestOptions mRequestOptions;

    private AsyncTask<Void, Void, Void> mFallbackCheckTask;
    private AsyncTask<Void, Void, Drawable> mFallbackScaleTask;

    private ComponentName component;

    private String currentOverlayData = null;

    private View mLoginForm;
    private View mLoginQr;
    private EditText mDeviceId;
    private EditText mDeviceName;
    private TextInputLayout mDeviceIdForm;
    private TextInputLayout mDeviceNameForm;
    private ConstraintLayout mIxvalinLayout;
    private ConstraintLayout mIxvalinSubLayout;
    private CustomImageView mIxvalinImage;
    private PlayerView mIxvalinVideo;
    private PlayerView mIxvalinVideoFallback;
    private Marquee mIxvalinTicker;
    private FrameLayout mIxvalinOverlayLayout;
    private WebView mIxvalinOverlayWebView;

    private TextView mDownloadsMonitor;

    private DownloadManager mDownloadManager;
    /**
     * Keyed by the download id that DownloadManager returns for each enqueued media.
     */
    private final Map<Long, Media> mCurrentDownloads = new ConcurrentHashMap<>();
    /**
     * The status flags are OR-ed, so this matches every download that has not succeeded, including
     * failed ones.
     */
    private final DownloadManager.Query unsuccessful = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
    /**
     * Unlike the query above, this matches only downloads still in progress, so failed downloads
     * are excluded.
     */
    private final DownloadManager.Query active = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

    private ScheduledExecutorService mPlaylistScheduler;
    private ScheduledExecutorService mVisualScheduler;
    private ScheduledExecutorService mAudioScheduler;
    private ScheduledExecutorService mDownloadsMonitorScheduler;
    private AsyncTask<Void, Void, String> mRssFeedParseTask;

    private WebView mIxvalinWebPage;

    private ImageButton mNextBtn;
    private Button tenTapButton;
    private Button mUnlockTransparentLayout;
    private CustomImageView fallbackImage;

    private AlarmManager mAlarmManager;

    private DeviceInfoModel mDeviceInfoModel;

    private Timer mTimer;
    private Timer mDownloadsMonitorHideTimer;

    MainViewModel mainViewModel = null;

    DeviceLogsViewModel deviceLogsViewModel = null;

    private FrameLayout mDeviceInfoPanel;

    private Socket socket;
    private Boolean isSocketReconnecting = false;
    /**
     * Holds a duration in hours:minutes:seconds form, starting at zero. AtomicReference lets it be
     * written on one thread and read on another.
     */
    private final AtomicReference<String> mMonitorPlaylistDuration = new AtomicReference<>("00:00:00");
    private final AtomicReference<String> mMonitorScenarioUpdate = new AtomicReference<>("");

    private final AtomicBoolean isUiModeNormal = new AtomicBoolean();
    private final AtomicBoolean isActivityVisible = new AtomicBoolean();

    private final AtomicBoolean isVisualSynced = new AtomicBoolean();
    private final AtomicBoolean isAudioSynced = new AtomicBoolean();
    private final AtomicBoolean isWebLoaded = new AtomicBoolean();
    private final AtomicBoolean isAudioContent = new AtomicBoolean();
    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();
    /**
     * Both start true and are cleared only when the matching settings activity cannot be started.
     */
    private final AtomicBoolean isNotificationsSettingsAvailable = new AtomicBoolean(true);
    private final AtomicBoolean isWriteSettingsAvailable = new AtomicBoolean(true);

    /**
     * disableHtmlEscaping keeps characters such as < > & literal in serialized JSON. The custom
     * deserializers handle Scenario and Item.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer()).create();

    private final BroadcastReceiver mDownloadWatcher = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            doDownloadWatcherAction(intent);
        }
    };

    private final BroadcastReceiver mLockScreenWatcher = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Waking the screen and bringing the activity back keeps content on display after the
            // screen turns off.
            Dlog.i(TAG, "mLockScreenWatcher$onReceive", "Screen has just been off");
            Utils.onUnlockScreen(context);
            onBringBack();
        }
    };

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread. Field
     * initializers run when the activity is created on the main thread, so these handlers post to
     * the UI thread.
     */
    private final Handler mDelayHandler = new Handler();
    private final Handler mIxvalinHandler = new Handler();
    private final Handler mStreamOverlayRestartHandler = new Handler();

    /**
     * Shows the error briefly, then returns to the ixvalin instead of leaving the screen idle.
     */
    private final Runnable mInternalError = new Runnable() {
        public void run() {
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mStorageError = new Runnable() {
        public void run() {
            onShowToast(R.string.toast_storage_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mUnauthorized = () -> {
        // The socket connection is set up again before the login form appears, so a new
        // authorization can be received.
        onShowToast(R.string.toast_no_authorization, Toast.LENGTH_LONG);
        setSocketConnection();
        onShowLoginForm();
    };

    private final Runnable mShowLoginForm = this::onShowLoginForm;

    private final Runnable mHideLoginForm = new Runnable() {
        public void run() {
            // The fields are cleared before hiding, so the next login form starts empty. getText()
            // is checked for null before clear() is called.
            if (mDeviceId.getText() != null) mDeviceId.getText().clear();
            if (mDeviceName.getText() != null) mDeviceName.getText().clear();
            mLoginForm.setVisibility(View.GONE);
        }
    };

    /**
     * Reschedules itself every Utils.getItemDuration(null) milliseconds until a visual restart is
     * requested. At that point it posts mRestartIxvalin and does not re-post itself, so the fallback
     * loop ends. The fallback is dispatched only while a fallback restart is flagged or no visual
     * item has started.
     */
    private final Runnable mFallbackTask = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mFallbackTask", "Executing fallback task");
            if (isRestartVisual.get()) mDelayHandler.post(mRestartIxvalin);
            else {
                if (isRestartFallback.get() || !isVisualStarted.get())
                    mIxvalinHandler.post(mDispatchFallback);
                mIxvalinHandler.postDelayed(this, Utils.getItemDuration(null));
            }
        }
    };

    private final Runnable mDispatchFallback = this::onDispatchFallback;

    private final Runnable mDispatchAsyncAudio = this::onDispatchAsyncAudioItem;

    private final Runnable mDispatchAsyncVisual = this::onDispatchAsyncVisualItem;

    private final Runnable mShowIxvalin = this::onShowIxvalin;

    private final Runnable mCleanIxvalin = this::onCleanIxvalin;

    private final Runnable mEmitDeviceSpecs = this::onEmitDeviceSpecs;


    /**
     * The order matters: the screen is cleaned before the cache is cleared, the network status is
     * read before the ixvalin is shown again, and the fallback is emitted last.
     */
    private final Runnable mAwaitIxvalin = () -> {
        Dlog.i(TAG, "mAwaitIxvalin", "Awaiting Ixvalin");
        onCleanIxvalin();
        fileUtils.clearCache(this);
        getNetworkStatus();
        onShowIxvalin();
        onEmitFallback();
    };

    /**
     * The ixvalin is cleaned before it is shown, so the new show starts from an empty state.
     */
    private final Runnable mRestartIxvalin = () -> {
        Dlog.i(TAG, "mRestartIxvalin", "Restarting Ixvalin");
        onCleanIxvalin();
        onShowIxvalin();
    };

    private final Runnable mRestartVideo = () -> {
        Dlog.i(TAG, "mRestartVideo", "Restarting video");
        // When onPostponeIxvalin returns true, the restart is skipped and the player is left as it
        // is.
        if (onPostponeIxvalin()) return;
        // Seeking to the start before setting play-when-ready makes playback resume from zero
        // rather than from where it stopped.
        mVisualPlayer.seekTo(0L);
        mVisualPlayer.setPlayWhenReady(true);
    };

    private final Runnable mRestartAudio = () -> {
        Dlog.i(TAG, "mRestartAudio", "Restarting audio");
        // Seeks to the start, then resumes playback.
        mAudioPlayer.seekTo(0L);
        mAudioPlayer.setPlayWhenReady(true);
    };

    private final Runnable mMuteVideo = () -> {
        Dlog.i(TAG, "mMuteVideo", "Muting video");
        // Only the volume changes; playback continues.
        mVisualPlayer.setVolume(0f);
    };

    private final Runnable mShowCanDrawOverlaySettings = () -> {
        Dlog.i(TAG, "mShowCanDrawOverlaySettings", "Starting Can Draw Overlay settings activity");
        // The flag is set before leaving for the system screen. The settings screen opens only on
        // Android Q and later.
        isContinueIxvalin.set(true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppSettingsUtils.openDrawOverlaySettings(MainActivity.this);
            }
        } catch (final ActivityNotFoundException e) {
            // On failure the ixvalin is shown again so the display does not stay blank.
            Dlog.e(TAG, "mShowCanDrawOverlaySettings", "Unable to start Can Draw Overlay settings : " + e.getMessage());
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowBatterySettings = () -> {
        isContinueIxvalin.set(true);
        BatterySettingsUtils.openBatteryOptimizationSettings(this);
    };

    private final Runnable mShowAutoStartSettings = () -> {
        isContinueIxvalin.set(true);
        AutoStartSettings.openAutoStartSettings(this);
    };

    private final Runnable mCanScheduleExactAlarmsSettings = () -> {
        try {
            // The exact alarm request exists only on Android S and later. On earlier versions this
            // runnable does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())), 3027);
            }
        } catch (final ActivityNotFoundException e) {
            Dlog.e(TAG, "mCanScheduleExactAlarmsSettings", "Unable to start Can Draw Overlay settings : " + e.getMessage());
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowDoNotDisturbSettings = () -> {
        Dlog.i(TAG, "mShowDoNotDisturbSettings", "Starting notification settings activity");
        isContinueIxvalin.set(true);
        try {
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 3024);
        } catch (final ActivityNotFoundException e) {
            Dlog.e(TAG, "mShowDoNotDisturbSettings", "Unable to start notification settings activity: " + e.getMessage());
            // Marked unavailable so the notification policy screen is not requested again. The
            // ixvalin then resumes.
            isNotificationsSettingsAvailable.set(false);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowXiaomiAutoStartSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowXiaomiAutoStartSettings", "Starting Xiaomi autostart settings activity");
            final ComponentName name = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            final Intent intent = new Intent().setComponent(name);
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivityForResult(intent, 3025);
                } catch (final ActivityNotFoundException e) {
                    Dlog.e(TAG, "mShowXiaomiAutoStartSettings", "Unable to start Xiaomi autostart settings activity: " + e.getMessage());
                    mDelayHandler.post(mShowIxvalin);
                }
            } else Dlog.e(TAG, "mShowXiaomiAutoStartSettings", "Unable to obtain Xiaomi autostart settings activity");
            // The preference is set even when the activity cannot be resolved or started, so it
            // records that the screen was offered, not that the user changed anything.
            Utils.setPreference(context, "ixvalin_settings_autostart", true);
        }
    };

    private final Runnable mShowOppoAutoStartSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowOppoAutoStartSettings", "Starting OPPO autostart settings activity");
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivityForResult(intent, 3025);
                } catch (final ActivityNotFoundException e) {
                    Dlog.e(TAG, "mShowOppoAutoStartSettings", "Unable to start OPPO autostart settings activity: " + e.getMessage());
                    mDelayHandler.post(mShowIxvalin);
                }
            } else Dlog.e(TAG, "mShowOppoAutoStartSettings", "Unable to obtain OPPO autostart settings activity");
            // Set even when the settings screen could not be opened, as in the Xiaomi branch.
            Utils.setPreference(context, "ixvalin_settings_autostart", true);
        }
    };

    private final Runnable mShowXiaomiBatterySaverSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowXiaomiBatterySaverSettings", "Starting Xiaomi battery saver settings activity");
            final ComponentName name = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
            final Intent intent = new Intent().setComponent(name)
                    .putExtra("package_name", getPackageName())
                    .putExtra("package_label", getText(R.string.app_name));
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    startActivityForResult(intent, 3026);
                } catch (final ActivityNotFoundException e) {
                    Dlog.e(TAG, "mShowXiaomiBatterySaverSettings", "Unable to start Xiaomi battery saver settings activity: " + e.getMessage());
                    mDelayHandler.post(mShowIxvalin);
                }
            } else
                Dlog.e(TAG, "mShowXiaomiBatterySaverSettings", "Unable to obtain Xiaomi battery saver settings activity");
            // Set whether or not the battery saver screen was reached.
            Utils.setPreference(context, "ixvalin_settings_battery_saver", true);
        }
    };

    private final Runnable mShowZteBatterySaverSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowZteBatterySaverSettings", "Starting ZTE battery saver settings activity");
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The power usage screen is opened only while the app is still subject to battery
            // optimizations.
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                final Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    try {
                        startActivityForResult(intent, 3026);
                    } catch (final ActivityNotFoundException e) {
                        Dlog.e(TAG, "mShowZteBatterySaverSettings", "Unable to start ZTE battery saver settings activity: " + e.getMessage());
                        mDelayHandler.post(mShowIxvalin);
                    }
                } else
                    Dlog.e(TAG, "mShowZteBatterySaverSettings", "Unable to obtain ZTE battery saver settings activity");
            } else {
                Dlog.i(TAG, "mShowZteBatterySaverSettings", "Unable to track battery optimization");
            }
            // Set even when the app already ignores battery optimizations and no screen was shown.
            Utils.setPreference(context, "ixvalin_settings_battery_saver", true);
        }
    };

    private final Runnable mShowWriteSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowWriteSettings", "Starting manage write settings activity");
            isContinueIxvalin.set(true);
            try {
                // Started without a result code, unlike the other settings screens.
                startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (final ActivityNotFoundException e) {
                Dlog.e(TAG, "mShowWriteSettings", "Unable to start manage write settings activity: " + e.getMessage());
                // Marked unavailable when no activity handles the write settings request. The
                // ixvalin then resumes.
                isWriteSettingsAvailable.set(false);
                mDelayHandler.post(mShowIxvalin);
            }
        }
    };

    /**
     * Does nothing unless the ixvalin layout is on screen and a non-blank "ixvalin_schedule"
     * preference exists. An empty or whitespace-only schedule leaves the current playlist
     * untouched.
     */
    private final Runnable mPlaylistWatcher = new Runnable() {
        public void run() {
            // check schedule
            if (!Utils.isViewShown(mIxvalinLayout)) return;
            final String scenarioJson = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("ixvalin_schedule", "");
            if (scenarioJson.isBlank()) return;
            final Scenario scenario = gson.fromJson(scenarioJson, Scenario.class);
            final Showtime showtime = onEvaluateScenario(scenario);

            final boolean updated = mainViewModel.resolvePlaylist(showtime);

            // Validation is pushed to the UI thread because this watcher may run on a scheduler
            // thread. It runs only when resolvePlaylist reports a change.
            if (updated) runOnUiThread(() -> validateTopicalScenario());
        }

    };

}
