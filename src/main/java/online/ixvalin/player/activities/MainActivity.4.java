package online.ixvalin.player.activities;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import online.ixvalin.player.R;
import online.ixvalin.player.deviceLogs.DeviceLogsViewModel;
import online.ixvalin.player.deviceLogs.model.DeviceLogsModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.network.ApiHelper;
import online.ixvalin.player.player.PlayerUtil;
import online.ixvalin.player.receivers.AlarmReceiver;
import online.ixvalin.player.utils.AppWatcher;
import online.ixvalin.player.utils.AutoStartSettings;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.NetworkChecker;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static ExoPlayer mVisualPlayer;
    private ComponentName component;
    protected Context context;
    private AlarmManager mAlarmManager;
    private TextInputLayout mDeviceIdForm;
    private TextInputLayout mDeviceNameForm;
    private DownloadManager mDownloadManager;
    private WebView mIxvalinOverlayWebView;
    private PlayerView mIxvalinVideo;
    private AsyncTask<Void, Void, Void> mFallbackCheckTask;
    private View mLoginForm;
    private ImageButton mNextBtn;
    MainViewModel mainViewModel = null;
    DeviceLogsViewModel deviceLogsViewModel = null;
    private String currentOverlayData = null;
    private final AtomicBoolean isUiModeNormal = new AtomicBoolean();
    private final AtomicBoolean isActivityVisible = new AtomicBoolean();
    private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();
    private final BroadcastReceiver mDownloadWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            doDownloadWatcherAction(intent);
        }
    };
    private final BroadcastReceiver mLockScreenWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Dlog.i(TAG, "mLockScreenWatcher$onReceive", "Screen has just been off");
            // On screen-off the screen is unlocked and the activity is brought back.
            Utils.onUnlockScreen(context);
            onBringBack();
        }
    };
    private final Handler mDelayHandler = new Handler();
    private final Runnable mUnauthorized = () -> {
        onShowToast(R.string.toast_no_authorization, Toast.LENGTH_LONG);
        // The socket connection is set up again before the login form is shown.
        setSocketConnection();
        onShowLoginForm();
    };
    private final Runnable mShowLoginForm = this::onShowLoginForm;
    private final Runnable mShowIxvalin = this::onShowIxvalin;
    private final Runnable mAwaitIxvalin = () -> {
        Dlog.i(TAG, "mAwaitIxvalin", "Awaiting Ixvalin");
        // The order is: clean the current ixvalin and clear the cache, attach the network observer,
        // show the ixvalin again, and emit the fallback last.
        onCleanIxvalin();
        fileUtils.clearCache(this);
        getNetworkStatus();
        onShowIxvalin();
        onEmitFallback();
    };
    private final Runnable mRestartIxvalin = () -> {
        Dlog.i(TAG, "mRestartIxvalin", "Restarting Ixvalin");
        onCleanIxvalin();
        onShowIxvalin();
    };
    private final Runnable mShowAutoStartSettings = () -> {
        // The flag is set before leaving, so onResume shows the ixvalin once the user returns from
        // the settings screen.
        isContinueIxvalin.set(true);
        AutoStartSettings.openAutoStartSettings(this);
    };

    // Falls back to default request options when the cached fallback item is no longer downloaded
    private class FallbackCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... args) {
            FileUtils utils = MainActivity.this.fileUtils;
            MainActivity activity = MainActivity.this;
            // The request options are reset and the fallback restart is flagged only when the
            // stored fallback item is no longer downloaded. Otherwise both are left unchanged.
            if (!utils.isDownloadedItem(activity,
                    activity.gson.fromJson(Utils.getPreference(activity.context, "ixvalin_fallback", ""),
                    Item.class))) {
                activity.mRequestOptions = Utils.getDefaultRequestOptions(activity.context);
                activity.isRestartFallback.set(true);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        context = getApplicationContext();
        component = new ComponentName(context, MainActivity.class);
        Dlog.i(TAG, "onCreate", "onCreate " + TAG);
        // The API is initialized once per process. The view models below take
        // ApiHelper.getIxvalinApi(), so this must run first.
        if (!ApiHelper.isApiInitialized()) {
            Dlog.i(TAG, "onCreate", "Initializing Ixvalin Rest API for audit statistics and remote update");
            ApiHelper.initApi(this);
        }
        initViewModels();
        setDownloadWatcher();
        setLockScreenWatcher();
        generateDeviceID();
        setPeriodicalLauncher();
        setContentView(R.layout.activity_main);
        setContentMain();
        setVisualPlayer();
        setAudioPlayer();
        setSocketConnection();
        setPlaylistMonitor();
        setDownloadsMonitor();
        setDeviceInfoPanel();
        Utils.onUnlockScreen(context);
        onCheckInitialInternetConnection();
        onHandleScenarioAlarms();
        // The launching intent goes through onNewIntent, so a SCHEDULE action delivered at start
        // is handled like a later one.
        onNewIntent(getIntent());
        if (Build.VERSION.SDK_INT >= 34) {
            // The process lifecycle observer is added only on API 34 and above.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppWatcher(this));
        }
    }

    private void initViewModels() {
        // Each view model is obtained only while its field is null. ViewModelProvider returns the
        // same instance for this activity across recreation.
        if (mainViewModel == null) {
            Dlog.i(TAG, "initViewModels", "Initialization of audit view model");
            mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
            mainViewModel.initRepository(ApiHelper.getIxvalinApi());
        }
        if (deviceLogsViewModel == null) {
            Dlog.i(TAG, "initViewModels", "Initialization of device logs view model");
            deviceLogsViewModel = new ViewModelProvider(this).get(DeviceLogsViewModel.class);
        }
        startObservingData();
        mainViewModel.setupTimer(context);
        if (Build.VERSION.SDK_INT >= 24) {
            // Wi-Fi statistics are subscribed only on API 24 and above.
            mainViewModel.subscribeForWifiStats(this);
        }
    }

    private void startDeviceLogsCollection(DeviceLogsModel model) {
        deviceLogsViewModel.dispatchLogCollection(model);
    }

    private void startObservingData() {
        mainViewModel.isStatisticsSent().observe(this, sent -> {
            if (sent) {
                Dlog.i(TAG, "startObservingData", "Audit statistic is sent successfully");
            } else {
                Dlog.w(TAG, "startObservingData", "Can't send Audit statistics");
            }
        });
        mainViewModel.getRecordLiveData().observe(this, list -> {
            // The check runs only when the list holds exactly 100 records.
            if (list.size() == 100) {
                mainViewModel.checkRecords(context);
            }
            // The whole list is stored as JSON under "key" in the "REC" preferences on every
            // change, replacing the previous value. apply writes it asynchronously.
            SharedPreferences.Editor editor = getSharedPreferences("REC", MODE_PRIVATE).edit();
            String records = new Gson().toJson(list);
            editor.putString("key", records);
            editor.apply();
            Log.d(TAG, "Records size: " + list.size());
            Log.d(TAG, "Records items: " + records);
        });
        mainViewModel.getWifiStatsLiveData().observe(this, connected -> {
            if (connected) {
                String overlayData = this.currentOverlayData;
                // The overlay is rebuilt after Wi-Fi returns only when overlay data was kept and
                // no overlay view exists. This keeps a live overlay from being created a second
                // time.
                if (overlayData != null && mIxvalinOverlayWebView == null) {
                    onCreateOverlay(overlayData);
                }
            }
        });
        mainViewModel.getSendScreenshotStatus().observe(this, this::onEmitScreenshotStatus);
        mainViewModel.getUploadScreenshotProgress().observe(this, model -> {
            if (model != null) {
                onEmitScreenshotUploading(model);
            }
        });
        mainViewModel.getVisibleDeviceInfo().observe(this, visible -> {
            Dlog.i(TAG, "startObservingData", "Device info panel visibility auto changed: " + visible);
            // The visibility is persisted before the panel is updated, so the stored preference
            // matches what is shown.
            Utils.setPreference(context, "ixvalin_device_info_panel", visible);
            setDeviceInfoPanel(visible.booleanValue());
        });
    }

    private void getNetworkStatus() {
        NetworkChecker checker = new NetworkChecker();
        if (Build.VERSION.SDK_INT >= 24) {
            // Below API 24 no observer is attached, so the form fields keep their current enabled
            // and error state.
            checker.getNetworkLiveData(this).observe(this, connected -> {
                if (connected) {
                    mDeviceIdForm.setEnabled(true);
                    mDeviceIdForm.setError(null);
                    mDeviceNameForm.setEnabled(true);
                    mDeviceNameForm.setError(null);
                    mNextBtn.setEnabled(true);
                    mainViewModel.checkRecords(context);
                } else {
                    mNextBtn.setEnabled(false);
                    mDeviceIdForm.setEnabled(false);
                    mDeviceIdForm.setError("Your device is not connected to the internet");
                    mDeviceNameForm.setEnabled(false);
                    mDeviceNameForm.setError("Your device is not connected to the internet");
                    Log.d(TAG, "NetworkStatus: No Internet");
                }
            });
        }
    }

    private void onUpdateAuditInfo(Item item) {
        mainViewModel.onObservePlaylistData(item.getMedia().getId(), item.getMedia().getName(),
                item.getMedia().getMediaType());
        mainViewModel.observeFinishPlaylistMedia(item.getMedia().getId(), item.getMedia().getName(),
                item.getMedia().getMediaType(), Utils.getItemDuration(item));
    }

    private String generateDeviceID() {
        // An empty stored value counts as missing. The random UUID is saved under "ixvalin_duid", so
        // later calls return that same ID.
        String deviceId = Utils.getPreference(context, "ixvalin_duid", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            Utils.setPreference(context, "ixvalin_duid", deviceId);
            Dlog.i(TAG, "generateDeviceID", "Generated Device ID: " + deviceId);
        } else {
            Dlog.i(TAG, "generateDeviceID", "Device ID is already exist in shared preferences");
        }
        return deviceId;
    }

    @Override
    protected void onActivityResult(final int code, final int result, final Intent data) {
        super.onActivityResult(code, result, data);
        // 2014 is the QR scanner result. 3024 continues only when both the exact-alarm and
        // battery-optimization checks pass. 3025 continues unconditionally. Both 3024 and 3025
        // then check the overlay permission and open auto-start settings after 2 s.
        if (code != 2014) {
            if (code != 3024) {
                if (code == 3025) {
                    onCheckCanDrawOverlayPermission();
                    mDelayHandler.postDelayed(mShowAutoStartSettings, 2000L);
                }
            } else if (onCheckExactAlarmsPermission() && onCheckBatteryOptimization(this)) {
                onCheckCanDrawOverlayPermission();
                mDelayHandler.postDelayed(mShowAutoStartSettings, 2000L);
            }
        } else {
            // Result of the QR code scanner
            if (result != 0) {
                Dlog.e(TAG, "onActivityResult",
                        "Unable to scan QR code: " + CommonStatusCodes.getStatusCodeString(result));
            }
            if (data == null) {
                Dlog.w(TAG, "onActivityResult", "Unable to obtain barcode");
                onShowToast(R.string.toast_no_barcode, Toast.LENGTH_SHORT);
            }
            Barcode barcode;
            // With no result intent the barcode stays null, so the branch below also reports it.
            if (data != null) {
                barcode = data.getParcelableExtra("Barcode");
            } else {
                barcode = null;
            }
            if (barcode == null) {
                Dlog.e(TAG, "onActivityResult", "Unable to obtain barcode");
                onShowToast(R.string.toast_no_barcode, Toast.LENGTH_SHORT);
            } else {
                // Only the decoded displayValue is passed on for authorization.
                onCheckAuthorizationData(barcode.displayValue);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dlog.i(TAG, "onResume", "Resuming " + TAG);
        isActivityVisible.set(true);
        // The ixvalin is posted to the handler rather than shown directly from onResume.
        if (isContinueIxvalin.get()) {
            mDelayHandler.post(mShowIxvalin);
        }
        // mAlarmManager is still null only if the alarm service was unavailable earlier, so each
        // resume retries the setup.
        if (mAlarmManager == null) {
            setPeriodicalLauncher();
        }
        Utils.isViewShown(mLoginForm);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        Dlog.i(TAG, "onNewIntent", "New intent has just been received: " + action);
        // A blank action, including the launching intent without one, is ignored.
        if (StringUtils.isBlank(action)) {
            return;
        }
        if (action.equals("ixvalin.online.intent.action.SCHEDULE")) {
            // The SCHEDULE action restarts playback through the handler and then re-arms the
            // scenario alarms.
            mDelayHandler.post(mRestartIxvalin);
            onHandleScenarioAlarms();
        }
    }

    protected void onRelaunch() {
        Dlog.i(TAG, "onRelaunch", "Relaunching " + TAG);
        // mAlarmManager is null when the alarm service could not be obtained. In that case nothing
        // would restart the app, so the method returns before finishing.
        if (mAlarmManager == null) {
            Dlog.e(TAG, "onRelaunch", "Unable to obtain alarm manager");
            onShowToast(R.string.toast_relaunch_error, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class).setAction("ixvalin.online.intent.action.LAUNCH");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 2020, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This is an elapsed-realtime alarm set one second ahead that may fire in idle mode. It
        // must be scheduled before finishAffinity, because the AlarmReceiver broadcast is what
        // brings the app back.
        long triggerAt = SystemClock.elapsedRealtime() + 1000L;
        mAlarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, broadcast);
        finishAffinity();
    }

    protected void onReset() {
        Dlog.i(TAG, "onReset", "Resetting app");
        // The pending show is removed first, so a queued onShowIxvalin cannot run after the login
        // form appears.
        mDelayHandler.removeCallbacks(mShowIxvalin);
        mDelayHandler.post(mShowLoginForm);
        FileUtils.onWipeAppData(this);
        setDeviceInfoPanel(false);
    }

    protected void onAwait() {
        Dlog.i(TAG, "onAwait", "Awaiting app");
        // Both the pending show and the unauthorized runnables are dropped, so neither can fire
        // once the await sequence has been posted.
        mDelayHandler.removeCallbacks(mShowIxvalin);
        mDelayHandler.removeCallbacks(mUnauthorized);
        Utils.onAwaitPreferences(context);
        Utils.onCancelDownloads(mDownloadManager);
        mDelayHandler.post(mAwaitIxvalin);
        isDeviceInfoForced.set(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Dlog.i(TAG, "onPause", "Pausing MainActivity");
        isActivityVisible.set(false);
        mVisualPlayer.play();
        mIxvalinVideo.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dlog.i(TAG, "onDestroy", "Destroying " + TAG);
        onCancelTasks();
        onShutdownVisualScheduler();
        onShutdownAudioScheduler();
        onStopDownloadsMonitor();
        onRemoveCallbacks();
        onUnregisterReceivers();
        onCloseSocketConnection();
        PlayerUtil.INSTANCE.shutdown();
        onDestroyWebPage();
        onDestroyOverlay();
        onCancelAlertDialog();
        context = null;
        deviceLogsViewModel = null;
        mainViewModel.setOverlay("");
        // The process is killed only after every cleanup step above has run.
        Utils.killProcess();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // From the device-name step, back returns to the device ID step instead of sending the
        // task to the background.
        if (mDeviceNameForm.getVisibility() == View.VISIBLE) {
            mDeviceNameForm.setVisibility(View.GONE);
            mDeviceIdForm.setVisibility(View.VISIBLE);
            return;
        }
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive full screen: hides status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(3846);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] results) {
        // Only request code 2018 is handled here. Other codes go to the default handler.
        if (code != 2018) {
            Dlog.w(TAG, "onRequestPermissionsResult", "Unexpected permission result was received: " + code);
            super.onRequestPermissionsResult(code, permissions, results);
            return;
        }
        if (Build.VERSION.SDK_INT >= 30 && Utils.getBooleanPreference(this, "ixvalin_alert_permissions_shown", false)) {
            if (!Environment.isExternalStorageManager()) {
                onShowAlertDialog(R.string.dialog_title_runtime_perm,
                        R.string.dialog_message_runtime_perm, (dialog, which) -> onRequestPermissions());
                Utils.setBooleanPreference(this, "ixvalin_alert_permissions_shown", true);
                return;
            }
        } else if (onCheckNotificationPolicyAccess()) {
            onCheckPopUpWindowPermission();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        Dlog.i(TAG, "onConfigurationChanged", "Configuration has just been changed");
        // Every configuration change starts a new check, and this field keeps only the latest
        // task.
        mFallbackCheckTask = new FallbackCheckTask().execute();
        onPrepareDeviceInfoPanel(true);
    }

    // Relaunches the activity every minute via a repeating alarm
    private void setPeriodicalLauncher() {
        Dlog.i(TAG, "setPeriodicalLauncher", "Setting periodical launcher");
        Intent intent = Intent.makeMainActivity(component).setAction("ixvalin.online.intent.action.LAUNCH")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent launcher = PendingIntent.getActivity(context, 2019, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = System.currentTimeMillis() + 60000L;
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager == null) {
            Dlog.e(TAG, "setPeriodicalLauncher", "Unable to obtain alarm manager");
            return;
        }
        // Cancelling the same PendingIntent first (request code 2019, same intent) keeps just one
        // repeating alarm, however often this runs from onCreate and onResume.
        mAlarmManager.cancel(launcher);
        // This alarm uses wall-clock time and wakes the device. It first fires one minute from
        // now, then every 60000 ms, and each time it starts this activity with the LAUNCH action.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, 60000L, launcher);
    }

    private void setDownloadWatcher() {
        Dlog.i(TAG, "setDownloadWatcher", "Setting download watcher");
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mDownloadWatcher, filter,
                    Context.RECEIVER_VISIBLE_TO_INSTANT_APPS | Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDownloadWatcher, filter);
        }
    }

    private void setLockScreenWatcher() {
        Dlog.i(TAG, "setLockScreenWatcher", "Setting lock screen watcher");
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // The screen-off receiver is registered only when the UI mode type is normal.
        isUiModeNormal.set(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL);
        if (isUiModeNormal.get()) {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mLockScreenWatcher,
                        new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mLockScreenWatcher, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        }
    }
}
