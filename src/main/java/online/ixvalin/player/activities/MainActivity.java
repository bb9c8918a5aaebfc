/*
 * Runs a full-screen signage player: a socket.io connection brings login replies, scenarios,
 * fallbacks and remote commands, DownloadManager fetches each scenario's media, and ExoPlayer,
 * Glide and web views play the playlist that is current. A scenario from the "schedule" event is
 * first kept as a candidate. onDownloadMediaFiles then matches its files against running
 * downloads, the bin and the disk, stores it as ixvalin_schedule and decides whether to restart or
 * show. onShowIxvalin builds visual and audio playlists from the downloaded items and plays them
 * either in sequence through mIxvalinHandler or, in sync mode, as fixed-rate tasks aligned to the
 * server clock. State is shared through AtomicBoolean flags, concurrent sets of failed media ids
 * and three main-thread handlers, and a show needs a clean before it, tracked by isCleanedIxvalin.
 * Background schedulers poll download progress and the stored schedule, and alarms relaunch the
 * activity every minute and fire at each period edge.
 */
package online.ixvalin.player.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import io.sentry.SentryLevel;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import kotlin.Unit;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import online.ixvalin.player.BuildConfig;
import online.ixvalin.player.R;
import online.ixvalin.player.deviceLogs.DeviceLogsViewModel;
import online.ixvalin.player.deviceLogs.converter.DeviceLogsModelTypeAdapter;
import online.ixvalin.player.deviceLogs.model.DeviceLogsModel;
import online.ixvalin.player.entities.AreaType;
import online.ixvalin.player.entities.Channel;
import online.ixvalin.player.entities.DeviceInfo;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.entities.Event;
import online.ixvalin.player.entities.FailDownload;
import online.ixvalin.player.entities.FailedMediasModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.MediaType;
import online.ixvalin.player.entities.Overlay;
import online.ixvalin.player.entities.Period;
import online.ixvalin.player.entities.Playlist;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.entities.Schedule;
import online.ixvalin.player.entities.Showtime;
import online.ixvalin.player.entities.Stripe;
import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.model.ScreenshotModel;
import online.ixvalin.player.model.devicespecs.DeviceSpecs;
import online.ixvalin.player.model.devicespecs.DeviceSpecsCollector;
import online.ixvalin.player.network.ApiHelper;
import online.ixvalin.player.player.PlayerUtil;
import online.ixvalin.player.receivers.AlarmReceiver;
import online.ixvalin.player.utils.AppSettingsUtils;
import online.ixvalin.player.utils.AppWatcher;
import online.ixvalin.player.utils.AutoStartSettings;
import online.ixvalin.player.utils.BatterySettingsUtils;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.DateTimeUtilsKt;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.KotlinUtils;
import online.ixvalin.player.utils.NetworkChecker;
import online.ixvalin.player.utils.RssFeedParser;
import online.ixvalin.player.utils.ScreenshotUtils;
import online.ixvalin.player.utils.SentryErrorHandler;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.viewmodel.remoteupdate.RemoteUpdateViewModel;
import online.ixvalin.player.model.version.RemoteUpdateModel;
import online.ixvalin.player.utils.remoteupdate.PackageInstallationUtils;
import online.ixvalin.player.views.CustomImageView;
import online.ixvalin.player.views.DownloadItem;
import online.ixvalin.player.views.Marquee;

/**
 The MainActivity class is the main activity of the player. It extends the AppCompatActivity class.

 Responsibilities of the MainActivity class include:
 - Handling the download monitor task.
 - Managing the state of the login form and media.
 - Displaying/hiding device information panel.
 - Reacting to Socket events.
 - Storing the authorization data in SharedPreferences.
 - Handling button click events.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Kotlin object instance shared by the whole class for storage lookups, moving files to the
     * bin and checking whether an item's file is complete.
     */
    private final FileUtils fileUtils = FileUtils.INSTANCE;

    /**
     * At most one dialog is kept: onShowAlertDialog does nothing new while this one is showing,
     * and onCancelAlertDialog cancels it and sets it back to null during onDestroy.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set in onCreate to the application context, which socket, scheduler and timer callbacks use
     * for preferences, system services and toasts; onDestroy sets it to null.
     */
    protected Context context;

    /**
     * Raised whenever the fallback changes (new Glide options, new fallback video, failed fallback
     * check) so mFallbackTask redraws it even after a playlist item has started; onPrepareImage
     * lowers it again once an image is dispatched.
     */
    private final AtomicBoolean isRestartFallback = new AtomicBoolean();
    // Режим перезапуска цикла
    private final AtomicBoolean isRestartVisual = new AtomicBoolean();
    // Режим перезапуска цикла
    private final AtomicBoolean isRestartAudio = new AtomicBoolean();
    /**
     * Asks for the ixvalin to be shown later: onResume posts mShowIxvalin while it is set,
     * onShowIxvalin clears it, and onCleanIxvalin sets it only when logged in and not visible.
     * Settings runnables set it before leaving so playback resumes on return.
     */
    private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
    /**
     * Guards the clean-then-show order: onShowIxvalin proceeds only while this is true and sets it
     * to false at once, and only onCleanIxvalin (or the first view binding) sets it true again. A
     * second show without a clean only logs a warning.
     */
    private final AtomicBoolean isCleanedIxvalin = new AtomicBoolean();

    /**
     * Static, so these players are shared by every instance of this activity and outlive any
     * single one; each setter creates one only while the field is still null.
     */
    private static ExoPlayer mVisualPlayer;
    /**
     * Separate player for a video fallback, bound to its own PlayerView, so the fallback can be
     * paused and rewound while the playlist player plays other items.
     */
    private static ExoPlayer mVisualPlayerFallback;
    /**
     * Plays the audio-channel items beside the visual playlist; mAudioEventListener moves the
     * audio loop on when an item ends or fails.
     */
    private static ExoPlayer mAudioPlayer;
    private static ExoPlayer mStreamOverlayPlayer;

    // Признак запуска визуального таймлайна
    private final AtomicBoolean isVisualStarted = new AtomicBoolean();
    // Признак запуска аудио таймлайна
    private final AtomicBoolean isAudioStarted = new AtomicBoolean();

    /**
     * Id of the playlist on screen. 0 means none: onCleanIxvalin sets it, and every audit call
     * first checks for 0, so nothing is reported between a clean and the next onPreparePlaylists.
     */
    private long mCurrentPlaylistId;
    /**
     * Media id of the item last handed to the visual player; the visual error listener and
     * onPrepareVisualPlayer add it to mFailedVideo when playback fails.
     */
    private long mCurrentVideoId;
    private String mCurrentVideoPath;
    /**
     * Media id of the item last handed to the audio player; failures add it to mFailedAudio.
     */
    private long mCurrentAudioId;

    private Item mCurrentStreamItem;

    // Визуальный контент
    private final LinkedList<Item> mVisualPlaylist = new LinkedList<>();
    // Аудио контент
    private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();

    /**
     * Ids of visual media that failed in this run. When its size equals the playlist size, each
     * item has failed and the async chain gives way to the fallback loop. An id leaves the set
     * when its item is prepared again, and onCleanIxvalin empties it.
     */
    private final Set<Long> mFailedVideo = new ConcurrentSkipListSet<>();
    /**
     * Ids of audio media that failed in this run; the audio loop advances only while the playlist
     * holds more items than this set.
     */
    private final Set<Long> mFailedAudio = new ConcurrentSkipListSet<>();
    /**
     * Caches the scaled fallback image as a drawable so setRequestOptions can reuse it without
     * scaling again; every put comes right after a clear, so it holds at most one entry.
     */
    private final Map<String, Drawable> mIxvalinFallback = new ConcurrentHashMap<>();

    // Id of the shown video and the time, in seconds, when it started playing
    private Pair<Long, Long> startTimeShowVideo;
    /**
     * Written when Glide reports the image ready and read and cleared by onClearImage, which
     * reports the showing. The (0, 0) pair stands for the fallback image and is never reported.
     */
    private Pair<Long, Long> startTimeShowImage; // first - media id, second - start time

    private WebMessagePort port;

    /**
     * Glide options applied to every image load. Their error drawable is the custom fallback
     * image, so the null model loaded by onDispatchFallback ends up showing it. setRequestOptions,
     * FallbackScaleTask and FallbackCheckTask replace them.
     */
    private RequestOptions mRequestOptions;

    /**
     * Kept so onCancelTasks can cancel the check when the ixvalin is cleaned or the activity is
     * destroyed.
     */
    private AsyncTask<Void, Void, Void> mFallbackCheckTask;
    /**
     * Kept so onCancelTasks can cancel a scaling still in flight.
     */
    private AsyncTask<Void, Void, Drawable> mFallbackScaleTask;

    /**
     * Names this activity for the LAUNCH intents built by setPeriodicalLauncher and onBringBack.
     */
    private ComponentName component;

    /**
     * Last overlay markup passed to onCreateOverlay. When Wi-Fi comes back and no overlay web view
     * exists, the observer in startObservingData rebuilds the overlay from it. onCleanIxvalin
     * clears it.
     */
    private String currentOverlayData = null;

    // Ixvalin: Login form
    private View mLoginForm;
    /**
     * QR scan button. It is hidden on devices without a camera and while the corporate name step
     * is shown.
     */
    private View mLoginQr;
    private EditText mDeviceId;
    private EditText mDeviceName;
    /**
     * First login step, where a device id or corporate id is typed; the Next button and the back
     * key use its visibility to tell which step is active.
     */
    private TextInputLayout mDeviceIdForm;
    /**
     * Second login step, shown only after a corporate id is accepted, where the device name is
     * typed.
     */
    private TextInputLayout mDeviceNameForm;
    // Ixvalin: Layouts
    private ConstraintLayout mIxvalinLayout;
    // Основной макет
    private ConstraintLayout mIxvalinSubLayout;
    // Ixvalin: UI
    private CustomImageView mIxvalinImage;
    /**
     * Shows the playlist visual player. It is hidden when an image or web page is shown or the
     * player is stopped, and shown again when the player reaches READY.
     */
    private PlayerView mIxvalinVideo;
    /**
     * Shows mVisualPlayerFallback; setRequestOptions and hideFallbackVideo control its visibility.
     */
    private PlayerView mIxvalinVideoFallback;
    private Marquee mIxvalinTicker;
    /**
     * Holds the overlay web view above the playlist; onDestroyOverlay empties it.
     */
    private FrameLayout mIxvalinOverlayLayout;
    private WebView mIxvalinOverlayWebView;

    /**
     * Text panel with download counters. It is hidden once every tracked download has finished
     * and, when auto-hide is on, after the configured delay.
     */
    private TextView mDownloadsMonitor;

    // Download Manager
    private DownloadManager mDownloadManager;
    /**
     * Keyed by the download id that DownloadManager returns for each enqueued media.
     * Concurrent collections let the monitor iterate these while socket callbacks on other threads
     * add or remove entries, without a ConcurrentModificationException.
     */
    private final Map<Long, Media> mCurrentDownloads = new ConcurrentHashMap<>();
    /**
     * Matches every download that has not succeeded; onDownloadMediaFiles walks these to adopt the
     * ones the new scenario still needs and cancel the others.
     */
    private final DownloadManager.Query unsuccessful = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
    /**
     * Matches downloads that are still in progress or paused, but not failed; onDownloadFallback
     * looks here for an unfinished fallback download.
     */
    private final DownloadManager.Query active = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

    /**
     * Runs mPlaylistWatcher on its own thread, so the schedule is checked without blocking the UI
     * thread.
     */
    private ScheduledExecutorService mPlaylistScheduler;
    private ScheduledExecutorService mVisualScheduler; // Планировщик визуального контента
    private ScheduledExecutorService mAudioScheduler; // Планировщик аудио контента
    /**
     * Runs mDownloadsMonitorManager on its own thread; onStopDownloadsMonitor shuts it down.
     */
    private ScheduledExecutorService mDownloadsMonitorScheduler;
    /**
     * Latest RSS parse task. RssTickerTask does not start another while this one is still running
     * and uses the stored feed text instead.
     */
    private AsyncTask<Void, Void, String> mRssFeedParseTask;

    /**
     * Created for each web-page item and destroyed before the next visual item or on clean; null
     * while no page is shown.
     */
    private WebView mIxvalinWebPage;

    /**
     * Submits whichever login step is visible; the network observer enables or disables it.
     */
    private ImageButton mNextBtn;
    private Button tenTapButton;
    private Button mUnlockTransparentLayout;
    private CustomImageView fallbackImage;

    /**
     * Null until setPeriodicalLauncher obtains it. onRelaunch refuses to run and
     * onHandleScenarioAlarms only logs while it is null, and onResume tries again to obtain it.
     */
    private AlarmManager mAlarmManager;

    // Ixvalin: Device
    private DeviceInfoModel mDeviceInfoModel;

    private Timer mTimer;
    /**
     * Only one hide timer is kept: each monitor pass cancels the previous one before it may
     * schedule a new one, so only the newest delay applies.
     */
    private Timer mDownloadsMonitorHideTimer;

    /**
     * Holds audit records, playlist resolution, the overlay state, screenshot uploads and the
     * device info timer. initViewModels creates it in onCreate before the socket is opened, so
     * socket listeners find it set.
     */
    MainViewModel mainViewModel = null;

    /**
     * Dispatches device log collection when the server sends logsCollectionSettings; onDestroy
     * sets it to null.
     */
    DeviceLogsViewModel deviceLogsViewModel = null;

    /**
     * Fetches the remote-update config; its LiveData calls onInstallUpdate.
     */
    RemoteUpdateViewModel remoteUpdateViewModel = null;

    /**
     * Panel that lists device details and downloads; its visibility is stored in
     * ixvalin_device_info_panel and restored at start.
     */
    private FrameLayout mDeviceInfoPanel;

    /**
     * Replaced on every setSocketConnection call, after the old socket has been disconnected and
     * stripped of its listeners.
     */
    private Socket socket;
    /**
     * True from the start of setSocketConnection or a resume until the connect handler completes
     * its checks. While true, the emit methods skip their connected check and emit anyway, so
     * calls made while the new socket is still connecting are not rejected.
     */
    private Boolean isSocketReconnecting = false;
    /**
     * Holds a duration in hours:minutes:seconds form, starting at zero. AtomicReference lets it be
     * written on one thread and read on another.
     * Placeholders shown in the monitor until real values are set.
     */
    private final AtomicReference<String> mMonitorPlaylistDuration = new AtomicReference<>("00:00:00");
    /**
     * Filled from each stored scenario by Utils.setMonitorScenarioUpdate and shown in the
     * downloads monitor text; empty until the first scenario.
     */
    private final AtomicReference<String> mMonitorScenarioUpdate = new AtomicReference<>("");

    /**
     * Read once in setLockScreenWatcher. Only a device in normal UI mode registers the screen-off
     * receiver, and so only such a device unregisters it in onUnregisterLockScreenWatcher.
     */
    private final AtomicBoolean isUiModeNormal = new AtomicBoolean();
    /**
     * True between onResume and onPause. While it is false, video preparation is postponed, a
     * visual error cleans the ixvalin, and onBringBack starts the activity again.
     */
    private final AtomicBoolean isActivityVisible = new AtomicBoolean();

    // Режим синхронизации визуального таймлайна
    private final AtomicBoolean isVisualSynced = new AtomicBoolean();
    // Режим синхронизации аудио таймлайна
    private final AtomicBoolean isAudioSynced = new AtomicBoolean();
    /**
     * Set on disconnect to whether the ixvalin layout was on screen. With ixvalin_refresh_web it
     * lets onDownloadMediaFiles restart an unchanged scenario to reload a web playlist; that
     * method clears it at its end.
     */
    private final AtomicBoolean isWebLoaded = new AtomicBoolean();
    // Наличие аудио контента
    private final AtomicBoolean isAudioContent = new AtomicBoolean();
    /**
     * Passed to DeviceInfoModel.update on each monitor pass. Login, scenario and await events set
     * it, and a sent deviceInfo event clears it.
     */
    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();
    /**
     * Starts true. Once the notification policy settings screen is found missing it becomes false,
     * and onCheckNotificationPolicyAccess then always passes.
     */
    private final AtomicBoolean isNotificationsSettingsAvailable = new AtomicBoolean(true);
    /**
     * Starts true and becomes false when no activity handles the write settings screen.
     */
    private final AtomicBoolean isWriteSettingsAvailable = new AtomicBoolean(true);

    /**
     * disableHtmlEscaping keeps characters such as < > & literal in serialized JSON. Pretty
     * printing makes the screenshot event payloads and the deviceInfo string sent over the socket
     * multi-line JSON. One Gson instance reads and writes the stored scenario and fallback so the
     * custom deserializers for Scenario and Item apply both ways.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer()).create();

    /**
     * Registered in onCreate for DownloadManager completion broadcasts and unregistered in
     * onDestroy; the work is in doDownloadWatcherAction.
     */
    private final BroadcastReceiver mDownloadWatcher = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            doDownloadWatcherAction(intent);
        }
    };

    /**
     * On screen off it calls Utils.onUnlockScreen, then onBringBack, which restarts the activity
     * only when it is not visible.
     */
    private final BroadcastReceiver mLockScreenWatcher = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Dlog.i(TAG, "mLockScreenWatcher$onReceive", "Screen has just been off");
            Utils.onUnlockScreen(context);
            onBringBack();
        }
    };

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread. Field
     * initializers run when the activity is created on the main thread, so these handlers post to
     * the UI thread and not to socket threads.
     */
    // Дежурный хэндлер
    private final Handler mDelayHandler = new Handler();
    // Основной хэндлер
    private final Handler mIxvalinHandler = new Handler();
    /**
     * Cleared together with the other handlers by onCleanIxvalin and onRemoveCallbacks.
     */
    private final Handler mStreamOverlayRestartHandler = new Handler();

    /**
     * Shows the error briefly, then returns to the ixvalin instead of leaving the screen idle.
     * Even after a payload build failure, the flow continues to the player screen.
     */
    private final Runnable mInternalError = new Runnable() {
        public void run() {
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    /**
     * Storage failure still shows the ixvalin, using whatever content is already present.
     */
    private final Runnable mStorageError = new Runnable() {
        public void run() {
            onShowToast(R.string.toast_storage_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    /**
     * Fires 5 s after a newGUID or corporate-new emit unless removed first. It rebuilds the socket
     * before showing the login form, so the next submit uses a fresh connection.
     */
    private final Runnable mUnauthorized = () -> {
        onShowToast(R.string.toast_no_authorization, Toast.LENGTH_LONG);
        // The rebuilt socket also posts mShowIxvalin after DEF_IXVALIN_DELAY_MS; since the device
        // is still logged out, onShowIxvalin will lead to the login form again.
        setSocketConnection();
        onShowLoginForm();
    };

    /**
     * Held as a field so socket threads can post it to mDelayHandler and it runs on the UI thread.
     */
    private final Runnable mShowLoginForm = this::onShowLoginForm;

    /**
     * Clears both text fields before hiding the form, so a later return to login starts empty.
     * Posted from mSocketGuidCall once a GUID is received.
     */
    private final Runnable mHideLoginForm = new Runnable() {
        public void run() {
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
                // isVisualStarted false means no playlist item has shown yet, so the fallback
                // keeps covering the screen. Once an item has started, later passes redraw only
                // when a fallback change has raised isRestartFallback.
                if (isRestartFallback.get() || !isVisualStarted.get())
                    mIxvalinHandler.post(mDispatchFallback);
                // Utils.getItemDuration(null) is the default item length; the same value serves as
                // the cycle length for empty playlists.
                mIxvalinHandler.postDelayed(this, Utils.getItemDuration(null));
            }
        }
    };

    /**
     * Posted by the visual error listener in sync mode so the fallback covers the failed item
     * until the next scheduled one.
     */
    private final Runnable mDispatchFallback = this::onDispatchFallback;

    private final Runnable mDispatchAsyncAudio = this::onDispatchAsyncAudioItem;

    // Задача отображения визуального таймлайна
    private final Runnable mDispatchAsyncVisual = this::onDispatchAsyncVisualItem;

    /**
     * Kept as one field so that removeCallbacks(mShowIxvalin) can match the exact instance that was
     * posted. A new method reference on each post would never be removed.
     */
    private final Runnable mShowIxvalin = this::onShowIxvalin;

    /**
     * Posted by the visual error listener when the activity is hidden, so nothing keeps playing in
     * the background.
     */
    private final Runnable mCleanIxvalin = this::onCleanIxvalin;

    /**
     * Posted with a delay after the newGUID and cred emits; onEmitDeviceSpecs posts it again while
     * the socket is down.
     */
    private final Runnable mEmitDeviceSpecs = this::onEmitDeviceSpecs;


    /**
     * The order matters: the screen is cleaned before the cache is cleared, the network status is
     * read before the ixvalin is shown again, and the fallback is emitted last.
     */
    private final Runnable mAwaitIxvalin = () -> {
        Dlog.i(TAG, "mAwaitIxvalin", "Awaiting Ixvalin");
        // The order is: clean the current ixvalin and clear the cache, attach the network observer,
        // show the ixvalin again, and emit the fallback last.
        onCleanIxvalin();
        fileUtils.clearCache(this);
        // Each await attaches a fresh network observer that enables or disables the login inputs.
        getNetworkStatus();
        onShowIxvalin();
        onEmitFallback();
    };

    /**
     * The ixvalin is cleaned before it is shown, so the new show starts from an empty state.
     */
    // Задача перезапуска таймлайна
    private final Runnable mRestartIxvalin = () -> {
        Dlog.i(TAG, "mRestartIxvalin", "Restarting Ixvalin");
        onCleanIxvalin();
        onShowIxvalin();
    };

    /**
     * Posted when a synced single-item visual playlist ends. The fixed-rate task does not dispatch
     * a single item again once it has started, so this seek to 0 loops it in place.
     */
    private final Runnable mRestartVideo = () -> {
        Dlog.i(TAG, "mRestartVideo", "Restarting video");
        // When onPostponeIxvalin returns true, the restart is skipped and the player is left as it
        // is.
        if (onPostponeIxvalin()) return;
        mVisualPlayer.seekTo(0L);
        mVisualPlayer.setPlayWhenReady(true);
    };

    /**
     * Audio counterpart of mRestartVideo: loops a synced single-item audio playlist from its
     * start.
     */
    private final Runnable mRestartAudio = () -> {
        Dlog.i(TAG, "mRestartAudio", "Restarting audio");
        mAudioPlayer.seekTo(0L);
        mAudioPlayer.setPlayWhenReady(true);
    };

    /**
     * Posted after a new scenario whose showtime has audio content, so the audio channel is not
     * mixed with video sound.
     */
    private final Runnable mMuteVideo = () -> {
        Dlog.i(TAG, "mMuteVideo", "Muting video");
        mVisualPlayer.setVolume(0f);
    };

    /**
     * isContinueIxvalin is set first so onResume shows the ixvalin again after the settings
     * screen. The screen opens only on Android 10 and up; below that, nothing is started.
     */
    private final Runnable mShowCanDrawOverlaySettings = () -> {
        Dlog.i(TAG, "mShowCanDrawOverlaySettings", "Starting Can Draw Overlay settings activity");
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

    /**
     * Posted by onCheckBatteryOptimization after SYSTEM_SETTINGS_DELAY_MS; the flag makes onResume
     * resume playback when the user comes back.
     */
    private final Runnable mShowBatterySettings = () -> {
        isContinueIxvalin.set(true);
        BatterySettingsUtils.openBatteryOptimizationSettings(this);
    };

    private final Runnable mShowAutoStartSettings = () -> {
        // The flag is set before leaving, so onResume shows the ixvalin once the user returns from
        // the settings screen.
        isContinueIxvalin.set(true);
        AutoStartSettings.openAutoStartSettings(this);
    };

    /**
     * Opens the exact-alarm permission screen for this package on Android 12 and up, requested
     * under Constants.SETTINGS_EXACT_ALARMS_CODE. Unlike the other settings runnables it leaves
     * isContinueIxvalin unchanged.
     */
    private final Runnable mCanScheduleExactAlarmsSettings = () -> {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())), Constants.SETTINGS_EXACT_ALARMS_CODE);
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
            // The result comes back to onActivityResult as code 3024. If exact alarms and battery
            // optimization are both allowed, the overlay check runs and auto-start settings open 2
            // s later.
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
            // The screen is opened by AutoStartSettings; a failed start shows the ixvalin again.
            if (!AutoStartSettings.openXiaomiAutoStartSettings(MainActivity.this)) mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowOppoAutoStartSettings = new Runnable() {
        public void run() {
            // The screen is opened by AutoStartSettings; a failed start shows the ixvalin again.
            if (!AutoStartSettings.openOppoAutoStartSettings(MainActivity.this)) mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowXiaomiBatterySaverSettings = new Runnable() {
        public void run() {
            // The screen is opened by BatterySettingsUtils; a failed start shows the ixvalin again.
            if (!BatterySettingsUtils.openXiaomiBatterySaverSettings(MainActivity.this)) mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowZteBatterySaverSettings = new Runnable() {
        public void run() {
            // The screen is opened by BatterySettingsUtils; a failed start shows the ixvalin again.
            if (!BatterySettingsUtils.openZteBatterySaverSettings(MainActivity.this)) mDelayHandler.post(mShowIxvalin);
        }
    };

    /**
     * Opens the system screen where the user lets this package modify system settings; the flag
     * resumes playback on return.
     */
    private final Runnable mShowWriteSettings = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mShowWriteSettings", "Starting manage write settings activity");
            isContinueIxvalin.set(true);
            try {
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
            // The stored JSON is parsed again on every pass, so a new stored schedule takes effect
            // within one watcher period.
            final Scenario scenario = gson.fromJson(scenarioJson, Scenario.class);
            // onEvaluateScenario returns null when no event covers now; resolvePlaylist receives
            // that null as is.
            final Showtime showtime = onEvaluateScenario(scenario);

            // When resolvePlaylist returns true, the stored scenario goes back through
            // validateSpaceForPlaylist on the UI thread, which re-checks downloads and can restart
            // the ixvalin.
            final boolean updated = mainViewModel.resolvePlaylist(showtime);

            if (updated) runOnUiThread(() -> validateTopicalScenario());
        }

    };
    
    /**
     The runnable that executes the download monitor task and monitors the download process.
     <p>
     It queries the Download Manager to obtain the status of all current downloads and updates
     the media player and download monitor with the current status. It also collects unresponsive
     downloads and resets them. Finally, it updates the device information model with
     the current state of the downloads, including the failed medias.
     */
    private final Runnable mDownloadsMonitorManager = new Runnable() {
        public void run() {
            Dlog.i(TAG, "mDownloadsMonitorManager", "Executing downloads monitor task");
            
            // Counters for this pass. pauseReason and failedReason keep only the reason of the
            // last paused or failed download seen, not one per download.
            int currentlyRunning = 0;
            int finishedDownloads = 0;
            int pending = 0;
            int failed = 0;
            int paused = 0;
            int pauseReason = 0;
            int failedReason = 0;
            // Float sums so the progress below is a fractional division before it is scaled to
            // percent.
            float downloadedSize = 0.0f;
            float totalSize = 0.0f;
            
            // Every download, live or recorded as failed, that goes to Utils.getDeviceInfo for the
            // info panel and the deviceInfo event.
            Set<Download> downloads = new HashSet<>();
            
            // Unresponsive downloads, keyed by download id, gathered during the scan and reset
            // once after it.
            LongSparseArray<Download> deleteList = new LongSparseArray<>();
            
            for (Map.Entry<Long, Media> entry : mCurrentDownloads.entrySet()) {
                Long id = entry.getKey();
                Media media = entry.getValue();
                long mediaSize = media.getSize();
                // One query per tracked id; try-with-resources closes each cursor even when the
                // loop continues.
                try (Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                    // Skip the download when no cursor is available
                    if (cursor == null) {
                        Dlog.w(TAG, "mDownloadsMonitorManager", "Unable to obtain cursor");
                        continue;
                    }
                    // A filter by one id yields at most one row. An id DownloadManager no longer
                    // knows yields none and adds nothing to the counters.
                    while (cursor.moveToNext()) {
                        String title = media.getName();
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        int downloadStatusId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        long currentBytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long modification = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                        
                        // An item counts as playable unless its media id failed in the visual or
                        // audio player during this run.
                        boolean isPlayable = !mFailedVideo.contains(media.getId()) && !mFailedAudio.contains(media.getId());
                        
                        Download download = new Download(
                                title,
                                id,
                                uri,
                                mediaType,
                                mediaSize,
                                localUri,
                                downloadStatusId,
                                reason,
                                currentBytesSoFar,
                                modification,
                                isPlayable
                        );
                        switch (downloadStatusId) {
                            case DownloadManager.STATUS_RUNNING -> currentlyRunning++;
                            case DownloadManager.STATUS_SUCCESSFUL -> {
                                finishedDownloads++;
                                // A finished download reports the full declared media size,
                                // whatever the cursor's byte count says.
                                download.setDownloaded(media.getSize());
                            }
                            case DownloadManager.STATUS_PAUSED -> {
                                paused++;
                                pauseReason = reason;
                            }
                            case DownloadManager.STATUS_PENDING -> pending++;
                            case DownloadManager.STATUS_FAILED -> {
                                failed++;
                                failedReason = reason;
                            }
                        }
                        
                        // Downloads that are neither running nor finished and stay unchanged for 5 minutes get reset
                        if (downloadStatusId != DownloadManager.STATUS_SUCCESSFUL && downloadStatusId != DownloadManager.STATUS_RUNNING
                                && (System.currentTimeMillis() - modification) > Constants.DOWNLOADS_MONITOR_RESET_PERIOD_MS) {
                            deleteList.put(id, download);
                            Dlog.w(TAG, "mDownloadsMonitorManager", "Unresponsive download: " + id);
                        }
                        
                        // A download whose byte count is above the declared size is left out of
                        // both totals, so progress cannot exceed 100%. Example: sizes 100 and 300
                        // with 50 and 300 bytes done give 350 / 400, shown as 87%.
                        if (mediaSize >= currentBytesSoFar) {
                            downloadedSize += currentBytesSoFar;
                            totalSize += mediaSize;
                        }
                        
                        downloads.add(download);
                    }
                }
            }
            
            int totalFilesToDownload = mCurrentDownloads.size();
            // A zero total, such as nothing tracked, gives 0% instead of a division by zero.
            int downloadProgress = totalSize == 0 ? 0 : (int) ((downloadedSize / totalSize) * 100);
            // Copied into effectively final locals so the UI lambda can read them.
            final int finishedCount = finishedDownloads;
            final int runningCount = currentlyRunning;
            final int pausedCount = paused;
            final int pendingCount = pending;
            final int failedCount = failed;
            final int lastPauseReason = pauseReason;
            final int lastFailedReason = failedReason;
            
            // Everything that touches views runs on the main thread; this scheduler thread goes on
            // with the failure records and the device info update meanwhile.
            runOnUiThread(() -> {
                // Each pass also tells the visual player to play and resumes its view, so playback
                // continues if it had stopped.
                mVisualPlayer.play();
                mIxvalinVideo.onResume();
                
                String elementVisibilityDelay = Utils.getPreference(
                        context,
                        "ixvalin_download_panel_hide_delay",
                        Constants.HIDE_DOWNLOADS_DEFAULT_DELAY
                );
                
                // The default delay is parsed first; when a preference is stored, its value
                // replaces it. Delays are in milliseconds.
                long delay = Long.parseLong(Constants.HIDE_DOWNLOADS_DEFAULT_DELAY);
                
                if (elementVisibilityDelay != null) {
                    delay = Long.parseLong(Utils.getPreference(
                            context,
                            "ixvalin_download_panel_hide_delay",
                            Constants.HIDE_DOWNLOADS_DEFAULT_DELAY
                    ));
                }
                
                // Whether the server asked for the panel to hide by itself; off when never set.
                boolean panelStatus = Boolean.parseBoolean(Utils.getPreference(
                        context,
                        "ixvalin_download_panel_status",
                        "false"
                ));
                
                // Cancels the timer from the previous pass so at most one hide is pending.
                if (mDownloadsMonitorHideTimer != null) {
                    mDownloadsMonitorHideTimer.cancel();
                }
                
                mDownloadsMonitor.setText(getString(
                        R.string.downloads_info_monitor,
                        finishedCount,
                        totalFilesToDownload,
                        downloadProgress,
                        runningCount,
                        pausedCount,
                        pendingCount,
                        failedCount,
                        lastPauseReason,
                        lastFailedReason,
                        mMonitorPlaylistDuration,
                        mMonitorScenarioUpdate
                ));
                // The panel shows only while some tracked download is unfinished; with nothing
                // tracked, 0 equals 0 and it is hidden.
                mDownloadsMonitor.setVisibility(
                        finishedCount == totalFilesToDownload ? View.GONE : View.VISIBLE
                );
                
                // With auto-hide on, a positive delay hides the visible panel that many
                // milliseconds later and 0 hides it at once; a negative delay leaves it up.
                if (mDownloadsMonitor.getVisibility() == View.VISIBLE && panelStatus && delay > 0) {
                    Dlog.i(TAG, "mDownloadsMonitorManager", "Hide status: Scheduled to hide for " + delay / 1000 + " seconds");
                    mDownloadsMonitorHideTimer = new Timer();
                    TimerTask hideTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the visibility change
                            // goes back to the UI thread.
                            MainActivity.this.runOnUiThread(() -> mDownloadsMonitor.setVisibility(View.GONE));
                            Dlog.i(TAG, "mDownloadsMonitorManager", "Hide downloads monitor");
                        }
                    };
                    mDownloadsMonitorHideTimer.schedule(hideTask, delay);
                } else if (mDownloadsMonitor.getVisibility() == View.VISIBLE && panelStatus && delay == 0) {
                    Dlog.i(TAG, "mDownloadsMonitorManager", "Hide status: delay is 0 seconds, hide immediately");
                    mDownloadsMonitor.setVisibility(View.GONE);
                }
            });
            
            // Failure records written by onDownloadMediaFiles; a missing preference reads as an
            // empty model.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String json = prefs.getString("failed_media", gson.toJson(new FailedMediasModel()));
            FailedMediasModel model = gson.fromJson(json, FailedMediasModel.class);
            boolean isValid = false;
            
            if (model.getFailedMedias() != null) {
                Dlog.i(TAG, "downloadMonitor", "There are " + model.getFailedMedias().size() + " failed medias");
                for (FailDownload item : model.getFailedMedias()) {
                    Dlog.i(TAG, "downloadMonitor", "Failed media ID:" + item.getId());
                    // Each recorded failure is added as a non-playable entry, so media the device
                    // refused still appear in the panel and the device info.
                    Download download = new Download(item.getTitle(), item.getId(), "", item.getChannel(), item.getSize(), "", item.getStatus(), item.getStatus(), 507L, item.getModification(), false);
                    downloads.add(download);
                    
                    // Turns true as soon as one recorded item passes FileUtils.isAcceptableItem
                    // for its size; later items are not checked.
                    if (!isValid) {
                        isValid = FileUtils.INSTANCE.isAcceptableItem(MainActivity.this, item.getSize());
                    }
                }
            } else {
                Dlog.i(TAG, "downloadMonitor", "No failed medias");
            }
            // DeviceInfoModel's observer, registered in setContentMain, calls
            // onDispatchDeviceInfo, which refreshes the panel and emits deviceInfo.
            mDeviceInfoModel.update(Utils.getDeviceInfo(MainActivity.this, Utils.isViewShown(mDeviceInfoPanel), downloads), isDeviceInfoForced.get());
            
            if (deleteList.size() > 0) {
                // onResetDownloads and onDownloadMediaFiles are both synchronized on this
                // activity, so a reset never runs while a scenario is being processed.
                onResetDownloads(deleteList);
            }
            
            if (isValid) {
                // Revalidation goes through validateSpaceForPlaylist, which drops the failure
                // records so each refused item is tried again.
                validateTopicalScenario();
            }
        }
    };

    /**
     * Enter or Done submits the typed id. A disconnected socket is rebuilt first, which also sets
     * isSocketReconnecting so the newGUID emit is not refused. Returning true consumes the key
     * every time.
     */
    private final TextView.OnEditorActionListener mDeviceIdListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (!socket.connected()) {
                setSocketConnection();
            }

            onCheckAuthorizationData(v.getText().toString());
        }

        return true;
    };

    /**
     * Enter or Done finishes the corporate name step; other keys are consumed without effect.
     */
    private final TextView.OnEditorActionListener mDeviceNameListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            proceedNextByDeviceName(v);
        }

        return true;
    };
    
    private final View.OnClickListener mBtnNextClickListener = new View.OnClickListener() {
        @Override
        
        public void onClick(View v) {
            
            // The button acts on whichever login step is visible: the id step submits the id, the
            // name step confirms the name.
            if (mDeviceIdForm.getVisibility() == View.VISIBLE) {
                if (!socket.connected()) {
                    setSocketConnection();
                }
                onCheckAuthorizationData(mDeviceId.getText().toString());
            } else if (mDeviceNameForm.getVisibility() == View.VISIBLE) {
                proceedNextByDeviceName(mDeviceNameForm);
            }
        }
    };
    
    // SOCKET CALLS
    private final Emitter.Listener mSocketConnectCall = args -> {
        // Runs on the socket's event thread for each connect, reconnects included. The checks run
        // in order and stop at the first that fails: no input id shows login, no GUID emits
        // newGUID, and an awaiting device re-sends corporate-new while any other sends cred.
        Dlog.i(TAG, "mSocketConnectCall", "Socket: connected");
        // A successful connect cancels any pending switch to the ixvalin that an earlier error may
        // have scheduled.
        mDelayHandler.removeCallbacks(mShowIxvalin);
        
        // 1. Verifying device id
        if (!onCheckDeviceId()) {
            return;
        }
        // 2. Verifying GUID
        if (!onCheckDeviceGuid()) {
            return;
        }
        // 3. Verifying awaiting state
        if (!onCheckAwaitState()) {
            onEmitCred();
        }
        // Reached only after all three checks; an early return leaves isSocketReconnecting true,
        // so later emits still skip the connected check.
        isSocketReconnecting = false;
    };

    private final Emitter.Listener mSocketConnectingCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.i(TAG, "mSocketConnectingCall", "Socket: connecting");
        }
    };
    
    private final Emitter.Listener mSocketReconnectAttemptCall = args -> {
        // args[0] is the attempt counter as an Integer.
        int value = (int) args[0];
        // Attempts that are not a multiple of SOCKET_ATTEMPT_WARNING are only logged. On each
        // multiple, the socket is rebuilt from scratch, but only when the device has internet.
        if (value % Constants.SOCKET_ATTEMPT_WARNING != 0) {
            Dlog.i(TAG, "mSocketReconnectAttemptCall", "Socket: reconnection attempt: " + value);
        } else if (Utils.hasInternetConnection(context)) {
            setSocketConnection();
        }
    };
    
    private final Emitter.Listener mSocketReconnectFailedCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketReconnectFailedCall", "Socket: reconnection failed");
            // Starts a new connect right after the library gives up reconnecting.
            socket.connect();
        }
    };
    
    private final Emitter.Listener mSocketRefreshCall = args -> {
        Dlog.i(TAG, "mSocketRefreshCall", "Socket: refresh");
        // The socket is rebuilt and the connect checks run at once, on this thread; the new
        // socket's own connect event later runs the same checks again.
        setSocketConnection();
        mSocketConnectCall.call(args);
    };
    
    private final Emitter.Listener mSocketDisconnectCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.i(TAG, "mSocketDisconnectCall", "Socket: disconnected");
            // Records whether the ixvalin layout was on screen at disconnect. It also copies the
            // web-playlist setting into ixvalin_refresh_web so the web view can be refreshed later.
            isWebLoaded.set(Utils.isViewShown(mIxvalinLayout));
            Utils.setPreference(
                    context,
                    "ixvalin_refresh_web",
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ixvalin_web_playlist", false)
            );
        }
    };

    private final Emitter.Listener mSocketConnectErrorCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // args[0] is cast to Throwable and only its cause is logged.
            Dlog.w(TAG, "mSocketConnectErrorCall", "Socket: error while establishing connection: " + ((Throwable) args[0]).getCause());
        }
    };
    
    private final Emitter.Listener mSocketConnectTimeoutCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketConnectTimeoutCall", "Socket: connection timeout");
            // A timeout also starts a new connect attempt right away.
            // Timeout and failed reconnection both call connect() again, so connection attempts
            // never stop by themselves.
            socket.connect();
        }
    };
    
    private final Emitter.Listener mSocketGuidCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.i(TAG, "mSocketGuidCall", "Socket: GUID call");
            // A GUID reply supersedes any pending unauthorized or show-ixvalin action queued by an
            // earlier event.
            mDelayHandler.removeCallbacks(mUnauthorized);
            mDelayHandler.removeCallbacks(mShowIxvalin);
            
            // A null payload shows the internal-error toast and returns to the ixvalin.
            Object data = args[0];
            
            if (data == null) {
                Dlog.e(TAG, "mSocketGuidCall", "Unable to obtain scenario");
                mDelayHandler.post(mInternalError);
                return;
            }
            String guid;
            
            try {
                // The payload is cast to JSONObject; a missing "GUID" key throws JSONException,
                // handled as an internal error.
                guid = ((JSONObject) data).getString("GUID");
            } catch (JSONException e) {
                Dlog.e(TAG, "mSocketGuidCall", "Unable to obtain GUID from payload: " + e.getMessage());
                mDelayHandler.post(mInternalError);
                return;
            }
            
            // A GUID equal to the text "null" counts as no authorization: mUnauthorized rebuilds
            // the socket and shows the login form.
            if ("null".equals(guid)) {
                Dlog.w(TAG, "mSocketGuidCall", "Unable to obtain GUID from payload");
                mDelayHandler.post(mUnauthorized);
                return;
            }
            
            // The login form is hidden on the UI thread, and its fields are cleared.
            mDelayHandler.post(mHideLoginForm);
            
            Dlog.i(TAG, "mSocketGuidCall", "Storing ixvalin_guid: " + guid);
            // Storing incoming GUID to shared preferences
            Utils.setPreference(context, "ixvalin_guid", guid);
            
            // A corporate device, as Utils.isCorporateDevice reports, does not send cred here.
            if (!Utils.isCorporateDevice(context)) {
                onEmitCred();
            }
            
            // Forces the next monitor pass to send device info.
            isDeviceInfoForced.set(true);
        }
    };
    
    private final Emitter.Listener mSocketContentCall = args -> {
        Dlog.i(TAG, "mSocketContentCall", "Socket: content call");
        Object data = args[0];
        
        if (data == null) {
            Dlog.e(TAG, "mSocketContentCall", "Unable to obtain scenario");
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_LONG);
            return;
        }
        
        // Stored as ixvalin_schedule_candidate before any processing; onDownloadMediaFiles removes
        // it only once the scenario has been stored as ixvalin_schedule.
        String json = data.toString();
        
        Utils.setPreference(context, "ixvalin_schedule_candidate", json);
        Dlog.i(TAG, "mSocketContentCall", "Socket event JSON: " + json);
        
        // A schedule reply also settles login, so pending unauthorized and delayed show actions
        // are dropped; onDownloadMediaFiles decides when to show.
        mDelayHandler.removeCallbacks(mUnauthorized);
        mDelayHandler.removeCallbacks(mShowIxvalin);
        Scenario scenario = gson.fromJson(json, Scenario.class);
        
        // Runs on the socket thread; the path leads into the synchronized onDownloadMediaFiles.
        validateSpaceForPlaylist(scenario);
    };
    
    private final Emitter.Listener mSocketSingleDeviceLimitCall = args -> {
        Dlog.i(TAG, "mSocketSingleDeviceLimitCall", "Socket: single device limit call");
        
        // The device is wiped and sent back to login before the dialog explains why.
        onReset();
        
        String message = getString(R.string.dialog_default_message_single_device_limit);
        Object data = args[0];
        if (data != null) {
            // A payload replaces the default text with its "message" field.
            JsonObject payload = gson.fromJson(data.toString(), JsonObject.class);
            message = payload.get("message").getAsString();
        }
        
        // The dialog has only an OK button, which cancels it.
        onShowAlertDialog(
                getString(R.string.dialog_title_check_limit),
                message,
                (d, w) -> d.cancel()
        );
    };
    
    private final Emitter.Listener mSocketMulticastLimitCall = args -> {
        Dlog.i(TAG, "mSocketMulticastLimitCall", "Socket: multicast limit call");
        
        // Same flow as the single-device limit: wipe, login form, dialog with the server's message
        // or a default one.
        onReset();
        
        String message = getString(R.string.dialog_default_message_multicast_limit);
        Object data = args[0];
        if (data != null) {
            JsonObject payload = gson.fromJson(data.toString(), JsonObject.class);
            message = payload.get("message").getAsString();
        }
        
        onShowAlertDialog(
                getString(R.string.dialog_title_check_limit),
                message,
                (d, w) -> d.cancel()
        );
    };
    
    private final Emitter.Listener mSocketSetFallbackCall = args -> {
        Dlog.i(TAG, "mSocketSetFallbackCall", "Socket: set fallback call");
        String json = args[0].toString();
        
        Dlog.i(TAG, "mSocketSetFallbackCall", "Socket event JSON: " + json);
        // Only the pending unauthorized action is cancelled here; a pending show-ixvalin still runs.
        mDelayHandler.removeCallbacks(mUnauthorized);
        // Parsed with the shared Gson so ItemDeserializer applies.
        onDownloadFallback(gson.fromJson(json, Item.class));
    };

    private final Emitter.Listener mSocketClearFallbackCall = args -> {
        Dlog.i(TAG, "mSocketClearFallbackCall", "Socket: clear fallback call");
        // Nothing is deleted locally; it only emits getFallBack so the server can send the current
        // fallback.
        onEmitFallback();
    };

    private final Emitter.Listener mSocketResetAppCall = args -> {
        Dlog.i(TAG, "mSocketResetAppCall", "Socket: reset app call");
        // Wipes app data and returns to the login form.
        onReset();
    };

    private final Emitter.Listener mSocketRestartAppCall = args -> {
        Dlog.i(TAG, "mSocketRestartAppCall", "Socket: restart app call");
        // onRelaunch schedules a relaunch alarm and then closes every activity of the task.
        onRelaunch();
    };

    private final Emitter.Listener mSocketAwaitAppCall = args -> {
        Dlog.i(TAG, "mSocketAwaitAppCall", "Socket: await app call");
        // Cancels downloads and rebuilds the screen in the await state through onAwait.
        onAwait();
    };

    private final Emitter.Listener mSocketResumeAppCall = args -> {
        Dlog.i(TAG, "mSocketResumeAppCall", "Socket: resume app call");
        // The payload must be a JSONObject carrying "inputId". If it is missing, the
        // internal-error toast is shown and the ixvalin is shown again.
        if (args[0] == null) {
            Dlog.e(TAG, "mSocketResumeAppCall", "Unable to obtain resumeApp event payload");
            mDelayHandler.post(mInternalError);
            return;
        }
        String inputId;
        try {
            JSONObject object = (JSONObject) args[0];
            inputId = object.getString("inputId");
        } catch (JSONException e) {
            Dlog.e(TAG, "mSocketResumeAppCall", "Unable to obtain inputId from payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "mSocketResumeAppCall", "Storing ixvalin_input_id: " + inputId);
        // Storing the input id and clearing the await flag make onCheckDeviceId pass and
        // onCheckAwaitState fail on later connects, so a normal cred follows.
        Utils.setPreference(context, "ixvalin_input_id", inputId);
        Utils.setPreference(context, "ixvalin_await_app", false);
        // isSocketReconnecting lets the onEmitCred below go out while the rebuilt socket is still
        // connecting.
        isSocketReconnecting = true;
        setSocketConnection();
        onEmitCred();
    };

    private final Emitter.Listener mSocketMuteMediaCall = new Emitter.Listener() {
        @Override public void call(final Object... args) {
            Dlog.i(TAG, "mSocketMuteMediaCall", "Socket: mute media call");
            // The preference is re-applied by onCheckStreamVolume each time the ixvalin is shown.
            Utils.setPreference(context, "ixvalin_mute_media", true);
            // Changes the system music stream volume, not only this player; a false result, which
            // means notification policy access is missing, is ignored here.
            setStreamVolume(true);
        }
    };

    private final Emitter.Listener mSocketUnmuteMediaCall = new Emitter.Listener() {
        @Override public void call(final Object... args) {
            Dlog.i(TAG, "mSocketUnmuteMediaCall", "Socket: unmute media call");
            Utils.setPreference(context, "ixvalin_mute_media", false);
            setStreamVolume(false);
        }
    };

    private final Emitter.Listener mSocketUpdateAppCall = args -> {
        Dlog.i(TAG, "mSocketUpdateAppCall", "Socket: update app call");
        // The view model posts the remote-update config to onInstallUpdate when it names a build.
        remoteUpdateViewModel.getManualActualVersion();
    };

    /**
     * Downloads the build the remote-update config names and hands it to the package installer,
     * whose status receiver deletes the file once the session ends.
     */
    private void onInstallUpdate(final RemoteUpdateModel update) {
        // The version is kept in Utils.actualVersion; the build URL comes from the same config.
        Utils.actualVersion = update.getActualAppVersion();
        Dlog.i(TAG, "onInstallUpdate", "Downloading build " + update.getActualAppVersionBuildUrl());
        // Network and file work run on a plain thread; only the installer call goes back to the UI
        // thread.
        new Thread(() -> {
            // One fixed file name in the cache directory, so each update overwrites the previous
            // download.
            final File build = new File(getCacheDir(), "update.apk");
            try (InputStream in = new URL(update.getActualAppVersionBuildUrl()).openStream();
                 OutputStream out = new FileOutputStream(build)) {
                // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                final byte[] buffer = new byte[64 * 1024];
                for (int length; (length = in.read(buffer)) != -1; ) out.write(buffer, 0, length);
            } catch (final IOException e) {
                Dlog.e(TAG, "onInstallUpdate", "Unable to download the build: " + e.getMessage());
                // A failed download ends the thread without installing.
                return;
            }
            runOnUiThread(() -> {
                try {
                    // The FileInputStream opened here is handed to PackageInstallationUtils
                    // together with the file path and package name.
                    PackageInstallationUtils.INSTANCE.installPackage(context, new FileInputStream(build), getPackageName(), build.getPath());
                } catch (final IOException e) {
                    Dlog.e(TAG, "onInstallUpdate", "Unable to install the build: " + e.getMessage());
                }
            });
        }).start();
    }

    private final Emitter.Listener mSocketGetPreviewCall = args -> {
        Dlog.i(TAG, "mSocketGetPreviewCall", "Socket: get preview call");
        // With no upload model, the screenshot goes out as a base64 "preview" event instead of an
        // upload.
        onPreparePreview(null);
    };

    private final Emitter.Listener mSocketNewNameCall = args -> {
        Dlog.i(TAG, "mSocketNewNameCall", "Socket: new name call");
        // A null payload is ignored.
        if (args[0] == null) {
            return;
        }
        try {
            JSONObject object = (JSONObject) args[0];
            // Stored only; it is sent as "name" in the next corporate-new payload.
            Utils.setPreference(context, "ixvalin_corp_name", object.getString("name"));
        } catch (JSONException e) {
            Dlog.e(TAG, "mSocketNewNameCall", "Unable to obtain name from payload: " + e.getMessage());
        }
    };

    private final Emitter.Listener mSocketDeviceInfoOffCall = args -> {
        Dlog.i(TAG, "mSocketDeviceInfoOffCall", "Socket: device info off call");
        mainViewModel.cancelTimerForDeviceInfo();
    };

    private final Emitter.Listener mSocketDeviceInfoOnCall = args -> {
        Dlog.i(TAG, "mSocketDeviceInfoOnCall", "Socket: device info on call");
        // Stored so setDeviceInfoPanel() restores the panel after a restart; the view model then
        // starts its timer for the panel.
        Utils.setPreference(context, "ixvalin_device_info_panel", true);
        setDeviceInfoPanel(true);
        mainViewModel.showAndRestartTimerForDeviceInfo();
    };

    private final Emitter.Listener mSocketStatOnCall = args -> {
        Dlog.i(TAG, "mSocketStatOnCall", "Socket: statistics on call");
        // The preference survives restarts; the view model flag enables sending right away when it
        // exists.
        Utils.setPreference(context, "ixvalin_audit", true);
        if (mainViewModel != null) {
            mainViewModel.setSendEnabled(true);
            Dlog.i(TAG, "mSocketStatOnCall", "Ready to send statistics");
        } else {
            Dlog.i(TAG, "mSocketStatOnCall", "Audit view model is not initialized yet, can't send statistics");
        }
    };

    private final Emitter.Listener mSocketStatOffCall = args -> {
        Dlog.i(TAG, "mSocketStatOffCall", "Socket: statistics off call");
        // Turning statistics off also stops any sending in progress.
        Utils.setPreference(context, "ixvalin_audit", false);
        if (mainViewModel != null) {
            mainViewModel.setSendEnabled(false);
            mainViewModel.stopSendStatistics();
            Dlog.i(TAG, "mSocketStatOffCall", "Statistics is disabled");
        } else {
            Dlog.i(TAG, "mSocketStatOffCall", "Audit view model is not initialized");
        }
    };

    private final Emitter.Listener mSocketDownloadStatPrefCall = args -> {
        Dlog.i(TAG, "mSocketDownloadStatPrefCall", "Socket: downloads status preferences call");
        try {
            // status and timeout arrive as strings and are stored as they are; the monitor parses
            // them on each pass, status as a boolean and timeout as milliseconds.
            Utils.setPreference(context,
                    "ixvalin_download_panel_status",
                    ((JSONObject)args[0]).getString("status"));
            Utils.setPreference(context,
                    "ixvalin_download_panel_hide_delay",
                    ((JSONObject)args[0]).getString("timeout"));
        } catch (JSONException e) {
            Dlog.e(TAG, "mSocketDownloadStatPrefCall", "Cannot parse downloads status preferences : " + e.getMessage());
        }
    };

    private final Emitter.Listener mDeviceLogsSettings = args -> {
        // Uses its own Gson with DeviceLogsModelTypeAdapter, so both parsing and storing go
        // through that adapter.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DeviceLogsModel.class, new DeviceLogsModelTypeAdapter())
                .create();
        DeviceLogsModel deviceLogsModel = gson.fromJson(args[0].toString(), DeviceLogsModel.class);
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefEdit.putString("ixvalin_device_logs_collect",
                gson.toJson(deviceLogsModel));
        // commit() writes synchronously, so the settings are on disk before collection starts.
        prefEdit.commit();

        startDeviceLogsCollection(deviceLogsModel);
    };

    private final Emitter.Listener mSocketErrorCall = args -> {
    // Only logs the server's error event; nothing else reacts to it.
    if (args[0] != null){
        try {
            String message = ((JSONObject)args[0]).getString("message");
            String triggerEvent = ((JSONObject)args[0]).getString("triggerEvent");
            Dlog.i(TAG, "mSocketErrorCall", "TriggerEvent : " + triggerEvent +
                    ", Message: " + message);
        } catch (Exception e) {
            Dlog.e(TAG, "mSocketErrorCall", "Unable to obtain error message from payload " + e.getMessage());
        }
    } else {
        Dlog.e(TAG, "mSocketErrorCall", "Unable to obtain error message from payload");
    }
    };

    private final Emitter.Listener mDeviceScreenshotToUrl = args -> {
        // A payload Gson reads as null ends here with no reply.
        ScreenshotModel screenshotModel = gson.fromJson(args[0].toString(), ScreenshotModel.class);
        Dlog.i(TAG, "mDeviceScreenshotToUrl", "onEvent: uploadScreenshotToUrl");
        if (screenshotModel == null) {
            Dlog.e(TAG, "mDeviceScreenshotToUrl", "Can't parse ScreenshotModel properly");
            return;
        }
        onPreparePreview(screenshotModel);
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Every navigation loads in the same view instead of leaving to another app; returning
            // true stops WebView from handling it again.
            view.loadUrl(request.getUrl().toString());
            Dlog.i(TAG + "$WebViewClient", "shouldOverrideUrlLoading", request.getUrl().toString());

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            Dlog.w(TAG+"$WebViewClient", "shouldInterceptRequest","in webview client. isMainFrame:"+request.isForMainFrame()+": "+request.getUrl());
            // Only logs the request; WebView fetches it as usual.
            return super.shouldInterceptRequest(view, request);
        }
    };

    private final Player.Listener mVisualEventListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            // Playing and stopped transitions bracket one showing for the audit report.
            if (isPlaying) {
                startTrackingProgress();
            } else {
                stopTrackingProgress();
            }
        }

        @Override public void onPlayerError(@NonNull final PlaybackException error) {
            // One of four paths: a hidden activity cleans up; sync mode shows the fallback until
            // the next scheduled item; when as many ids have failed as the playlist holds, the
            // async chain stops and the fallback loop starts; otherwise the next item is tried.
            Dlog.e(TAG, "mVisualEventListener$onPlayerError", "Visual playback error: " + error.getMessage(), error);
            mFailedVideo.add(mCurrentVideoId);
            if (!isActivityVisible.get()) {
                mIxvalinHandler.post(mCleanIxvalin);
            } else if (isVisualSynced.get()) {
                mIxvalinHandler.post(mDispatchFallback);
            } else if (mVisualPlaylist.size() == mFailedVideo.size() && !isRestartVisual.get()) {
                isVisualStarted.set(false);
                mIxvalinHandler.removeCallbacks(mDispatchAsyncVisual);
                mIxvalinHandler.post(mFallbackTask);
            } else {
                mIxvalinHandler.post(mDispatchAsyncVisual);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Read before the switch; it is null when no surface exists yet.
            View videoSurfaceView = mIxvalinVideo.getVideoSurfaceView();

            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged", "Visual player is buffering");
                    break;
                case Player.STATE_READY:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged", "Visual player's ready");
                    // A ready video replaces any image; onClearImage also reports that image's
                    // showing.
                    onClearImage();
                    mIxvalinVideo.setVisibility(View.VISIBLE);
                    if (videoSurfaceView != null) {
                        videoSurfaceView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Player.STATE_IDLE:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged", "Visual Player idle");
                    break;
                case Player.STATE_ENDED:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged","Video ended");
                    // Async mode moves to the next item. A synced playlist of one loops in place,
                    // and longer synced playlists wait for their fixed-rate tasks.
                    if (!isVisualSynced.get()) {
                        mIxvalinHandler.post(mDispatchAsyncVisual);
                    } else if (mVisualPlaylist.size() == 1) {
                        mIxvalinHandler.post(mRestartVideo);
                    }
                    // Ending also stops tracking; if playing had already turned false, this second
                    // stop finds nothing and records nothing.
                    stopTrackingProgress();
                    break;
            }
        }
    };

    private final Player.Listener mAudioEventListener = new Player.Listener() {
        @Override public void onPlayerError(@NonNull final PlaybackException error) {
            Dlog.e(TAG, "mAudioEventListener$onPlayerError", "Audio playback error: " + error.getMessage());
            // Audio errors are also reported to Sentry at ERROR level.
            SentryErrorHandler.handleError(error, "Audio playback error", SentryLevel.ERROR);
            mFailedAudio.add(mCurrentAudioId);
            // The next item is tried only in async mode and only while some item has not failed,
            // so a fully failed audio playlist goes silent.
            if (!isAudioSynced.get() && mAudioPlaylist.size() > mFailedAudio.size()) {
                mIxvalinHandler.post(mDispatchAsyncAudio);
            }
        }

        @Override public void onPlaybackStateChanged(final int state) {
            switch(state) {
                case Player.STATE_READY:
                    Dlog.i(TAG, "mAudioEventListener$onPlaybackStateChanged", "Audio player's ready");
                    break;
                case Player.STATE_ENDED:
                    Dlog.i(TAG, "mAudioEventListener$onPlaybackStateChanged","Audio ended");
                    // Same rule as the visual loop: async advances, a synced single item loops,
                    // longer synced playlists wait for their tasks.
                    if (!isAudioSynced.get()) {
                        mIxvalinHandler.post(mDispatchAsyncAudio);
                    } else if (mAudioPlaylist.size() == 1) {
                        mIxvalinHandler.post(mRestartAudio);
                    }
                    break;
            }
        }
    };

    private int count = 0;
    private long startMillis = 0;
    private double batteryLevel = -1.0;
    private Boolean isCharging = null;
    private boolean isRedirected = true;

    /**
     * Finishes the corporate login: restores the id step view, stores the typed name or, when
     * blank, manufacturer and model joined by a space, and emits corporate-new. Example:
     * manufacturer "maker" and model "M1" give "maker M1".
     */
    private void proceedNextByDeviceName(View layout){
        // Calling onWindowFocusChanged(true) re-applies the immersive system UI flags after
        // typing.
        onWindowFocusChanged(true);
        onHideInputWindow(layout);
        mLoginQr.setVisibility(Utils.hasCamera(context) ? View.VISIBLE : View.GONE);
        mDeviceIdForm.setVisibility(View.VISIBLE);
        mDeviceNameForm.setVisibility(View.GONE);

        String preferredName = mDeviceName.getText().toString();
        if (StringUtils.isBlank(preferredName)) {
            preferredName = Build.MANUFACTURER + " " + Build.MODEL;
        }

        Utils.setPreference(context,
                "ixvalin_corp_name",
                preferredName);
        onEmitCorporateGuid();
    }

    /**
     * Sends the stored scenario through validation again; an empty store does nothing.
     */
    private void validateTopicalScenario() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences (this);
        final String existing = preference.getString("ixvalin_schedule", "");
        if (existing.isBlank()) {return;}

        final Scenario scenario = gson.fromJson(existing, Scenario.class);
        validateSpaceForPlaylist(scenario);
    }

    /**
     * Sends the stored candidate through validation again; an empty candidate does nothing.
     */
    private void validateCandidate() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences (this);
        final String candidate = preference.getString("ixvalin_schedule_candidate", "");
        if (candidate.isBlank()) {return;}

        final Scenario scenario = gson.fromJson(candidate, Scenario.class);
        Dlog.i(TAG, "validateCandidate", candidate);
        validateSpaceForPlaylist(scenario);
    }

    /**
     * If the ixvalin layout is not on screen, isContinueIxvalin is set so playback carries on later.
     * Stored size and failure records are cleared before the download starts, so the new scenario
     * begins with none. apply() writes them in the background.
     */
    private void validateSpaceForPlaylist(final Scenario scenario) {
        if (!Utils.isViewShown(mIxvalinLayout)) {
            isContinueIxvalin.set(true);
        }
        // Alarms are set here from the scenario as received, and again inside onDownloadMediaFiles
        // after onHandleTimeDelta has set the scenario's delta.
        onHandleScenarioAlarms(scenario);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("commitedSize")
                .remove("failed_media")
                .remove("failed_media_ids")
                .apply();
        // Runs the whole download reconciliation, then asks the server for the fallback.
        onDownloadMediaFiles(scenario);
        onEmitFallback();
    }

    private void startTrackingProgress() {
            // Start time in whole seconds, paired with the current video id.
            startTimeShowVideo = new Pair<>(mCurrentVideoId, (System.currentTimeMillis() / 1000));
    }

    /**
     * Records the showing that startTrackingProgress began, once: the end of a video also stops
     * its playing, and the second call finds nothing to record. Relies on mainViewModel being
     * set. Nothing is recorded while the playlist id is 0.
     */
    private void stopTrackingProgress() {
        final long stopTime = System.currentTimeMillis() / 1000;
        if (startTimeShowVideo != null && !Objects.equals(mCurrentPlaylistId, 0L)) {
            mainViewModel.addRecordToReport(startTimeShowVideo.first, mCurrentPlaylistId,
                    startTimeShowVideo.second, stopTime);
        }
        startTimeShowVideo = null;
    }

    private void onDeleteFailedVideoFromPlaylist() {
        // Drops every visual item whose media id has failed playback in this run.
        List<Item> elementToDelete = new ArrayList<>();
        for ( Long failedVideoId : mFailedVideo) {
            for ( int i = 0; i < mVisualPlaylist.size(); i++) {
                if (mVisualPlaylist.get(i).getMedia().getId() == failedVideoId) {
                    elementToDelete.add(mVisualPlaylist.get(i));
                }
            }
            if (!elementToDelete.isEmpty()) {
                for (Item item : elementToDelete) {
                    mVisualPlaylist.remove(item);
                }
                Dlog.w(TAG, "onDeleteFailedVideoFromPlaylist", "Removed failed video from playlist: " + failedVideoId);
            }

        }
    }

    // Falls back to default request options when the cached fallback item is no longer downloaded
    private class FallbackCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... args) {
            FileUtils utils = MainActivity.this.fileUtils;
            MainActivity activity = MainActivity.this;
            // Runs on a background thread. When the stored fallback's file is not complete, image
            // loads switch to the default options and the fallback is redrawn.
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
        // Socket, scheduler and timer callbacks use this context for preferences, services and
        // toasts.
        context = getApplicationContext();
        component = new ComponentName(context, MainActivity.class);
        Dlog.i(TAG, "onCreate", "onCreate " + TAG);
        // The API is initialized once per process. The view models below take
        // ApiHelper.getIxvalinApi(), so this must run first.
        if (!ApiHelper.isApiInitialized()) {
            Dlog.i(TAG, "onCreate", "Initializing Ixvalin Rest API for audit statistics and remote update");
            ApiHelper.initApi(this);
        }
        // View models come before the socket and schedulers, whose listeners call into them.
        initViewModels();
        setDownloadWatcher();
        setLockScreenWatcher();
        // Makes sure a device id exists before any emit needs it.
        generateDeviceID();
        setPeriodicalLauncher();
        // Views exist only after setContentView, so binding, the players and the panel follow it.
        setContentView(R.layout.activity_main);
        setContentMain();
        // Players attach to the PlayerViews bound by setContentMain.
        setVisualPlayer();
        setAudioPlayer();
        // Connecting here leads to the connect handler, which chooses between login, a GUID
        // request and cred.
        setSocketConnection();
        setPlaylistMonitor();
        setDownloadsMonitor();
        setDeviceInfoPanel();
        Utils.onUnlockScreen(context);
        onCheckInitialInternetConnection();
        // Sets the period alarms again from the stored scenario.
        onHandleScenarioAlarms();
        // The launch intent is handled like a later one, so a start with the SCHEDULE action
        // restarts the ixvalin.
        onNewIntent(getIntent());
        // On Android 14 and up an AppWatcher observes the process lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppWatcher(this));
        }
    }

    private void initViewModels() {
        // Each view model is created once per activity instance; the API helper is initialized
        // before this runs.
        if (mainViewModel == null) {
            Dlog.i(TAG, "initViewModels", "Initialization of audit view model");
            mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
            mainViewModel.initRepository(ApiHelper.getIxvalinApi());
        }
        if (deviceLogsViewModel == null) {
            Dlog.i(TAG, "initViewModels", "Initialization of device logs view model");
            deviceLogsViewModel = new ViewModelProvider(this).get(DeviceLogsViewModel.class);
        }
        if (remoteUpdateViewModel == null) {
            Dlog.i(TAG, "initViewModels", "Initialization of remote update view model");
            remoteUpdateViewModel = new ViewModelProvider(this).get(RemoteUpdateViewModel.class);
            remoteUpdateViewModel.initRepository(ApiHelper.getIxvalinApi());
            // A config from updateApp reaches onInstallUpdate through this LiveData.
            remoteUpdateViewModel.getManualRemoteUpdateLiveData().observe(this, this::onInstallUpdate);
        }
        startObservingData();
        // After the observers, the view model starts its timer and, on Android 7 and up, its Wi-Fi
        // updates.
        mainViewModel.setupTimer(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
        // At exactly 100 records the view model checks them. Every change is saved as JSON under
        // "key" in the "REC" preferences.
        mainViewModel.getRecordLiveData().observe(this, list -> {
            if (list.size() == 100) {
                mainViewModel.checkRecords(context);
            }
            SharedPreferences.Editor editor = getSharedPreferences("REC", MODE_PRIVATE).edit();
            String records = new Gson().toJson(list);
            editor.putString("key", records);
            editor.apply();
            Log.d(TAG, "Records size: " + list.size());
            Log.d(TAG, "Records items: " + records);
        });
        mainViewModel.getWifiStatsLiveData().observe(this, connected -> {
            if (connected) {
                // When Wi-Fi returns and an overlay was wanted but its web view is gone, the
                // overlay is built again from currentOverlayData.
                String overlayData = this.currentOverlayData;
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
        // The view model's timer drives panel visibility; each change is stored and applied.
        mainViewModel.getVisibleDeviceInfo().observe(this, visible -> {
            Dlog.i(TAG, "startObservingData", "Device info panel visibility auto changed: " + visible);
            Utils.setPreference(context, "ixvalin_device_info_panel", visible);
            setDeviceInfoPanel(visible.booleanValue());
        });
    }

    private void getNetworkStatus() {
        NetworkChecker checker = new NetworkChecker();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android 7 and up the login inputs follow the connection, and regaining it also
            // triggers checkRecords; below that nothing observes the network.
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
        // Hands the item to the view model twice: once as playlist data and once with its duration
        // for the finish record.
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
        // Three codes are handled: barcode scans, 3024 from the notification-policy screen and
        // 3025. After 3024, exact alarms and battery optimization must both pass; after either
        // code, the overlay check runs and auto-start settings open 2 s later.
        if (code != BarcodeActivity.BARCODE_REQUEST_CODE) {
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
            if (result != CommonStatusCodes.SUCCESS) {
                Dlog.e(TAG, "onActivityResult",
                        "Unable to scan QR code: " + CommonStatusCodes.getStatusCodeString(result));
            }
            if (data == null) {
                Dlog.w(TAG, "onActivityResult", "Unable to obtain barcode");
                onShowToast(R.string.toast_no_barcode, Toast.LENGTH_SHORT);
            }
            Barcode barcode;
            if (data != null) {
                barcode = data.getParcelableExtra(BarcodeActivity.PROP_BARCODE);
            } else {
                barcode = null;
            }
            if (barcode == null) {
                Dlog.e(TAG, "onActivityResult", "Unable to obtain barcode");
                onShowToast(R.string.toast_no_barcode, Toast.LENGTH_SHORT);
            } else {
                // The QR text is handled exactly like a typed id.
                onCheckAuthorizationData(barcode.displayValue);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dlog.i(TAG, "onResume", "Resuming " + TAG);
        isActivityVisible.set(true);
        // Playback resumes on every return to the foreground.
        mVisualPlayer.play();
        mIxvalinVideo.onResume();
        // The ixvalin is posted to the handler rather than shown directly from onResume.
        if (isContinueIxvalin.get()) {
            // Posted rather than called, so it runs after onResume finishes.
            mDelayHandler.post(mShowIxvalin);
        }
        // Sets the periodic launcher again if onCreate could not obtain the alarm manager.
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
        if (StringUtils.isBlank(action)) {
            return;
        }
        // The periodic launcher uses the LAUNCH action and is ignored here; only SCHEDULE restarts
        // the ixvalin and recomputes the alarms.
        if (action.equals("ixvalin.online.intent.action.SCHEDULE")) {
            mDelayHandler.post(mRestartIxvalin);
            onHandleScenarioAlarms();
        }
    }

    protected void onRelaunch() {
        Dlog.i(TAG, "onRelaunch", "Relaunching " + TAG);
        if (mAlarmManager == null) {
            Dlog.e(TAG, "onRelaunch", "Unable to obtain alarm manager");
            onShowToast(R.string.toast_relaunch_error, Toast.LENGTH_SHORT);
            return;
        }
        // AlarmReceiver gets the LAUNCH action after RELAUNCH_DELAY_MS on the elapsed-time clock,
        // which changes to the wall clock do not move.
        Intent intent = new Intent(context, AlarmReceiver.class).setAction("ixvalin.online.intent.action.LAUNCH");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, Constants.RELAUNCH_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = SystemClock.elapsedRealtime() + Constants.RELAUNCH_DELAY_MS;
        mAlarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, broadcast);
        // Closes every activity of the task; the alarm brings the app back.
        finishAffinity();
    }

    protected void onReset() {
        Dlog.i(TAG, "onReset", "Resetting app");
        // The pending show is removed first, so a queued onShowIxvalin cannot run after the login
        // form appears.
        mDelayHandler.removeCallbacks(mShowIxvalin);
        mDelayHandler.post(mShowLoginForm);
        // The wipe runs now, while the login form is only queued, so the stored ids are already
        // gone when the form appears.
        FileUtils.onWipeAppData(this);
        setDeviceInfoPanel(false);
    }

    protected void onAwait() {
        Dlog.i(TAG, "onAwait", "Awaiting app");
        // Pending show and unauthorized actions are removed before the await preferences are
        // written and all downloads cancelled.
        mDelayHandler.removeCallbacks(mShowIxvalin);
        mDelayHandler.removeCallbacks(mUnauthorized);
        Utils.onAwaitPreferences(context);
        Utils.onCancelDownloads(mDownloadManager);
        // mAwaitIxvalin cleans the screen, clears the cache and shows the ixvalin again in the
        // await state.
        mDelayHandler.post(mAwaitIxvalin);
        isDeviceInfoForced.set(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Dlog.i(TAG, "onPause", "Pausing MainActivity");
        isActivityVisible.set(false);
        // A soft pause: the player keeps its volume setting.
        onPauseVisualPlayer(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dlog.i(TAG, "onDestroy", "Destroying " + TAG);
        // Teardown order: tasks, schedulers and handler work first, then receivers and socket so
        // no new events arrive, then players, web views and the dialog.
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
        // Ends with Utils.killProcess after everything has been released.
        Utils.killProcess();
    }

    @Override
    public void onBackPressed() {
        // Back on the name step returns to the id step; otherwise the activity moves to the
        // background.
        if (mDeviceNameForm.getVisibility() == View.VISIBLE) {
            mDeviceNameForm.setVisibility(View.GONE);
            mDeviceIdForm.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive full screen: hides status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The status bar is made transparent over the full-screen content.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] results) {
        if (code != Constants.RUNTIME_PERM_CODE) {
            Dlog.w(TAG, "onRequestPermissionsResult", "Unexpected permission result was received: " + code);
            super.onRequestPermissionsResult(code, permissions, results);
            return;
        }
        // On Android 11 and up, once ixvalin_alert_permissions_shown is set and all-files access
        // is missing, a dialog offers to request the permissions again. Otherwise, granted
        // notification policy access leads to the pop-up window check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Utils.getBooleanPreference(this, "ixvalin_alert_permissions_shown", false)) {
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
        // A configuration change rechecks the fallback in the background and rebuilds the info
        // panel for the new orientation.
        mFallbackCheckTask = new FallbackCheckTask().execute();
        onPrepareDeviceInfoPanel(true);
    }

    // Relaunches the activity every minute via a repeating alarm
    private void setPeriodicalLauncher() {
        Dlog.i(TAG, "setPeriodicalLauncher", "Setting periodical launcher");
        Intent intent = Intent.makeMainActivity(component).setAction("ixvalin.online.intent.action.LAUNCH")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent launcher = PendingIntent.getActivity(context, Constants.LAUNCH_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = System.currentTimeMillis() + 60000L;
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager == null) {
            Dlog.e(TAG, "setPeriodicalLauncher", "Unable to obtain alarm manager");
            return;
        }
        // The same PendingIntent is cancelled first, so only one repeating alarm exists.
        mAlarmManager.cancel(launcher);
        // RTC_WAKEUP fires one minute from now and then every 60 000 ms, waking the device each
        // time.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, 60000L, launcher);
    }

    private void setDownloadWatcher() {
        Dlog.i(TAG, "setDownloadWatcher", "Setting download watcher");
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 13 and up require an explicit export flag; DownloadManager completion broadcasts
        // are sent by the system, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDownloadWatcher, filter,
                    Context.RECEIVER_VISIBLE_TO_INSTANT_APPS | Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDownloadWatcher, filter);
        }
    }

    private void setLockScreenWatcher() {
        Dlog.i(TAG, "setLockScreenWatcher", "Setting lock screen watcher");
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        isUiModeNormal.set(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL);
        // Only devices in normal UI mode watch for screen off.
        if (isUiModeNormal.get()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mLockScreenWatcher,
                        new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mLockScreenWatcher, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        }
    }

    private void setContentMain() {
        // Keeps the screen on and lets the window show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9 and up the layout extends into the short-edge display cutout area.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        mLoginForm = findViewById(R.id.login_form);
        mDeviceIdForm = findViewById(R.id.device_id_form);
        mNextBtn = findViewById(R.id.btn_id_next);
        mNextBtn.setOnClickListener(mBtnNextClickListener);
        mDeviceId = findViewById(R.id.device_id);
        mDeviceId.setOnEditorActionListener(mDeviceIdListener);
        mDeviceNameForm = findViewById(R.id.device_name_form);
        mDeviceName = findViewById(R.id.device_name);
        mDeviceName.setOnEditorActionListener(mDeviceNameListener);
        mLoginQr = findViewById(R.id.login_qr);
        // QR login starts BarcodeActivity; the scanned value returns through onActivityResult.
        mLoginQr.setOnClickListener(view -> {
            final Intent intent = new Intent(context, BarcodeActivity.class);
            startActivityForResult(intent, BarcodeActivity.BARCODE_REQUEST_CODE);
        });
        if (!Utils.hasCamera(context)) {
            mLoginQr.setVisibility(View.GONE);
        }

        mDownloadsMonitor = findViewById(R.id.downloads_monitor);

        mDeviceInfoPanel = findViewById(R.id.device_info_panel);

        mIxvalinLayout = findViewById(R.id.ixvalin_layout);
        mIxvalinSubLayout = findViewById(R.id.ixvalin_sub_layout);
        mIxvalinOverlayLayout = findViewById(R.id.ixvalin_overlay_layout);
        mIxvalinImage = findViewById(R.id.ixvalin_image);
        fallbackImage = findViewById(R.id.fallback_image);
        mIxvalinVideo = findViewById(R.id.ixvalin_video);
        mIxvalinTicker = findViewById(R.id.ixvalin_ticker);
        mIxvalinVideoFallback = findViewById(R.id.ixvalin_video_fallback);

        // Each change of the device info value refreshes the panel and emits deviceInfo through
        // onDispatchDeviceInfo.
        mDeviceInfoModel = ViewModelProviders.of(this).get(DeviceInfoModel.class);
        mDeviceInfoModel.getInfo().observe(this, deviceInfo -> onDispatchDeviceInfo());

        // Default options until setRequestOptions installs the custom fallback.
        mRequestOptions = Utils.getDefaultRequestOptions(context);

        // Marks the ixvalin as cleaned once all views are bound.
        isCleanedIxvalin.set(true);
    }

    private void setVisualPlayer() {
        // The players are static, so the listener, the view binding and the fallback player are
        // set up only when a player is first created.
        if (mVisualPlayer == null) {
            Dlog.i(TAG, "setVisualPlayer", "Setting visual player");
            mVisualPlayer = PlayerUtil.INSTANCE.getVisualPlayerInstance(this);
            mVisualPlayer.addListener(mVisualEventListener);
            mVisualPlayer.setPlayWhenReady(true);
            mIxvalinVideo.setPlayer(mVisualPlayer);
            setFallbackPlayer();
        }
    }

    private void setFallbackPlayer() {
        if (mVisualPlayerFallback == null) {
            mVisualPlayerFallback = PlayerUtil.INSTANCE.initFallbackPlayer(this);
            mVisualPlayerFallback.setPlayWhenReady(true);
            mIxvalinVideoFallback.setPlayer(mVisualPlayerFallback);
        }
    }

    private void setAudioPlayer() {
        if (mAudioPlayer == null) {
            Dlog.i(TAG, "setAudioPlayer", "Setting audio player");
            mAudioPlayer = PlayerUtil.INSTANCE.getAudioPlayerInstance(this);
            mAudioPlayer.addListener(mAudioEventListener);
            mAudioPlayer.setPlayWhenReady(true);
        }
    }

    private void setDownloadsMonitor() {
        Dlog.i(TAG, "setDownloadsMonitor", "Setting downloads monitor");
        mDownloadsMonitorScheduler = Executors.newScheduledThreadPool(1);
        // Fixed delay: each pass starts a set period after the previous one ended, so slow passes
        // never overlap.
        mDownloadsMonitorScheduler.scheduleWithFixedDelay(mDownloadsMonitorManager, Constants.DOWNLOADS_MONITOR_TASK_DELAY_S, Constants.DOWNLOADS_MONITOR_TASK_PERIOD_S, TimeUnit.SECONDS);
    }

    private void setPlaylistMonitor() {
        Dlog.i(TAG, "setDownloadsMonitor", "Setting downloads monitor");
        mPlaylistScheduler = Executors.newScheduledThreadPool(1);
        // First check immediately, then 10 s after each previous check ends.
        mPlaylistScheduler.scheduleWithFixedDelay(mPlaylistWatcher, 0, 10, TimeUnit.SECONDS);
    }

    private void setSocketConnection() {
        // Set first, so emits made before the new socket connects are not refused.
        isSocketReconnecting = true;

        Dlog.i(TAG, "setSocketConnection", "Setting socket connection");

        // The old socket is disconnected and its listeners removed, so no handler fires twice for
        // one event.
        onCloseSocketConnection();

        IO.Options options = new IO.Options();
        options.randomizationFactor = Constants.SOCKET_RANDOM_FACTOR;
        options.reconnectionDelay = Constants.SOCKET_RECON_DELAY;
        options.reconnectionDelayMax = Constants.SOCKET_RECON_DELAY_MAX;
        options.timeout = Constants.SOCKET_TIMEOUT;
        // Websocket transport only, with no upgrade from polling.
        options.transports = new String[]{"websocket"};
        options.upgrade = false;
        try {
            // The server URL comes from preferences, with a built-in default.
            socket = IO.socket(Utils.getPreference(context, Constants.PREF_SOCKET_URL, "https://signage-server.example"), options);

        } catch (URISyntaxException e) {
            Dlog.e(TAG, "setSocketConnection", "Socket: unable to establish connection");
            onShowToast(R.string.toast_no_socket_at_all, Toast.LENGTH_LONG);

            return;
        } finally {
            // This runs from finally, so the delayed ixvalin is shown after 5 s even when the socket
            // URI fails and the method returns early.
            mDelayHandler.postDelayed(mShowIxvalin, Constants.DEF_IXVALIN_DELAY_MS);
        }

        // Every server event maps to one listener; all of them run on the socket's event thread,
        // not the UI thread.
        socket.on("connect", mSocketConnectCall)
                .on("connecting", mSocketConnectingCall)
                .on("connect_error", mSocketConnectErrorCall)
                .on("connect_timeout", mSocketConnectTimeoutCall)
                .on("reconnect_attempt", mSocketReconnectAttemptCall)
                .on("reconnect_failed", mSocketReconnectFailedCall)
                .on("disconnect", mSocketDisconnectCall)
                .on("GUID", mSocketGuidCall)
                .on("refresh", mSocketRefreshCall)
                .on("schedule", mSocketContentCall)
                .on("singleDeviceLimit", mSocketSingleDeviceLimitCall)
                .on("multiCastLimit", mSocketMulticastLimitCall)
                .on("setUserFallBack", mSocketSetFallbackCall)
                .on("clearFallBack", mSocketClearFallbackCall)
                .on("resetApp", mSocketResetAppCall)
                .on("restartApp", mSocketRestartAppCall)
                .on("awaitApp", mSocketAwaitAppCall)
                .on("resumeApp", mSocketResumeAppCall)
                .on("mute", mSocketMuteMediaCall)
                .on("unmute", mSocketUnmuteMediaCall)
                .on("getPreview", mSocketGetPreviewCall)
                .on("newName", mSocketNewNameCall)
                .on("infoOff", mSocketDeviceInfoOffCall)
                .on("infoOn", mSocketDeviceInfoOnCall)
                .on("statOn", mSocketStatOnCall)
                .on("statOff", mSocketStatOffCall)
                .on("downloadStatusPreferences", mSocketDownloadStatPrefCall)
                .on("logsCollectionSettings", mDeviceLogsSettings)
                .on("error", mSocketErrorCall)
                .on("uploadScreenshotToUrl", mDeviceScreenshotToUrl)
                .on("updateApp", mSocketUpdateAppCall);

        // Connecting starts the chain that ends in mSocketConnectCall.
        socket.connect();
    }

    private void onEmitScreenshotStatus(final ScreenshotModel screenshotModel) {
        // Serialized with the shared pretty-printing Gson.
        final String data = gson.toJson(screenshotModel.convertToSentModel());

        Dlog.i(TAG, "onEmitPreview", "Emitting screenshotUploaded event data:" + data);

        socket.emit("screenshotUploaded", data);
    }

    private void onEmitScreenshotUploading(final ScreenshotModel screenshotModel) {
        final String data = gson.toJson(screenshotModel.convertToSentModel());

        Dlog.i(TAG, "onEmitPreview", "Emitting screenshotUploadingInProgress event data:" + data);

        socket.emit("screenshotUploadingInProgress", data);
    }

    private void onDeliverPreview(final Bitmap bitmap, final ScreenshotModel screenshotModel) {
        Dlog.i(TAG, "onDeliverPreview", "Delivering preview screenshot");

        mainViewModel.sendScreenshot(screenshotModel, bitmap);
    }

    /**
     * Chooses how the stored fallback is shown: no storage posts a storage error, no item or media
     * hides the fallback video, a blank path resets to the default, a video goes to the fallback
     * player, and an image becomes the Glide error drawable.
     */
    private void setRequestOptions() {
        Dlog.i(TAG, "setRequestOptions", "Setting Fallback request options");

        final String itemJson = PreferenceManager.getDefaultSharedPreferences(context).getString("ixvalin_fallback", "");

        Item item = gson.fromJson(itemJson, Item.class);

        final File fallbackDirectory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
        if (fallbackDirectory == null) {
            Dlog.e(TAG, "setRequestOptions", "Unable to get access to fallback storage");

            mDelayHandler.post(mStorageError);

            return;

        } else if (item == null) {
            Dlog.w(TAG, "setRequestOptions", "Custom fallback item hasn't been set yet");

            hideFallbackVideo();

            return;

        }

        final Media media = item.getMedia();
        if (media == null) {
            Dlog.w(TAG, "setRequestOptions", "Custom fallback media hasn't been set yet");

            hideFallbackVideo();

            return;
        }

        // Only the path of the content URI is checked here; host and query are ignored.
        final String contentPath = Uri.parse(media.getContent()).getPath();
        if (StringUtils.isBlank(contentPath)) {
            Dlog.w(TAG, "setRequestOptions", "Unable to obtain fallback's download path");

            setDefaultRequestOptions();

            return;

        } else if (media.getMediaType().contains("video")) {
            Dlog.w(TAG, "setRequestOptions", "Fallback is video");

            setFallbackPlayer();

            final String fileName = Uri.parse(media.getContent()).getLastPathSegment();
            File directory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
            File file = new File(directory, fileName);

            item.getMedia().setFile(file);

            showFallbackVideo(Uri.fromFile(item.getMedia().getFile()));

            // With no playlist active (id 0) the fallback video plays in place of the image and
            // video views; otherwise it is rewound and paused until needed.
            if (mCurrentPlaylistId == 0) {
                if (mVisualPlayerFallback != null) {
                    mVisualPlayerFallback.play();
                }

                mIxvalinImage.setVisibility(View.GONE);
                mIxvalinVideo.setVisibility(View.GONE);

                mIxvalinVideoFallback.setVisibility(View.VISIBLE);

            } else {
                if (mVisualPlayerFallback != null) {
                    mVisualPlayerFallback.seekTo(0);
                    mVisualPlayerFallback.pause();
                }
            }

            // A cached image drawable no longer applies once the fallback is a video.
            mIxvalinFallback.clear();

            isRestartFallback.set(true);

        } else {
            hideFallbackVideo();

            // An image already scaled is reused; otherwise FallbackScaleTask scales it and
            // installs the options when it finishes.
            Drawable drawable = mIxvalinFallback.get(contentPath);
            if (drawable != null) {
                mRequestOptions = RequestOptions.errorOf(drawable);

            } else {
                mFallbackScaleTask = new FallbackScaleTask(item).execute();
            }
        }
    }

    private void hideFallbackVideo() {
        mIxvalinVideoFallback.setVisibility(View.GONE);
    }

    private void showFallbackVideo(final Uri source) {
        Dlog.i(TAG, "showFallbackVideo", "source " + source);

        // The fallback player is stopped before its source changes. A refused source is logged and
        // prepare still runs; any other runtime failure is logged.
        try {
            if (mVisualPlayerFallback != null) {
                mVisualPlayerFallback.stop();
            }

            try {
                if (mVisualPlayerFallback != null) {
                    mVisualPlayerFallback.setMediaSource(PlayerUtil.INSTANCE.getVisualMediaSource(source));
                }

            } catch (IllegalStateException e) {
                Dlog.e(TAG, "showFallbackVideo", "Unable to set media source: " + e.getMessage());
            }

            if (mVisualPlayerFallback != null) {
                mVisualPlayerFallback.prepare();
            }

        } catch (RuntimeException e) {
            Dlog.e(TAG, "showFallbackVideo", "Unable to prepare visual player: " + e.getMessage());
        }
    }

    private void setDefaultRequestOptions() {
        Dlog.i(TAG, "setDefaultRequestOptions", "Setting default Glide request options");

        final File fallbackDirectory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
        if (fallbackDirectory == null) {
            Dlog.e(TAG, "setDefaultRequestOptions", "Unable to get access to fallback storage");

            mDelayHandler.post(mStorageError);

            return;
        }

        // Forgets the custom fallback completely: the cache, the stored item and the files in the
        // fallback folder, then installs the default options.
        mIxvalinFallback.clear();

        Utils.setPreference(context, "ixvalin_fallback", "");

        fileUtils.onDeleteStorageFiles(fallbackDirectory);

        mRequestOptions = Utils.getDefaultRequestOptions(context);

        isRestartFallback.set(true);
    }

    /**
     * Returns false only when a change is needed and notification policy access is missing, which
     * also opens that settings screen. Every other case returns true, including a missing audio
     * manager or a refused change.
     */
    private boolean setStreamVolume(final boolean mute) {
        Dlog.i(TAG, "setStreamVolume", "Setting stream volume\nMute: " + mute);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Dlog.e(TAG, "setStreamVolume", "Unable to get audio manager");

            return true;
        }

        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Mute is met at volume 0 and unmute at any nonzero volume, so unmuting never lowers a
        // volume already set.
        if ((mute && streamVolume == 0)
                || (!mute && streamVolume != 0)) {
            Dlog.i(TAG, "setStreamVolume", "Required stream volume has already been set");

            return true;
        }

        if (!onCheckNotificationPolicyAccess()) { return false; }

        final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Unmute sets half the maximum, by integer division: a maximum of 15 gives 7.
        final int streamVolumeToSet = mute
                ? 0
                : (streamMaxVolume / 2);
        try {
            Dlog.i(TAG, "setStreamVolume", "Setting stream volume: " + streamVolumeToSet);

            // FLAG_VIBRATE may vibrate when the change reaches or leaves silence.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolumeToSet, AudioManager.FLAG_VIBRATE);

        } catch (SecurityException e) {
            Dlog.e(TAG, "setStreamVolume", "Unable to set stream volume: " + e.getMessage());
        }

        return true;
    }

    private void setDeviceInfoPanel() {
        // Restores the visibility saved in ixvalin_device_info_panel, hidden when none is saved.
        setDeviceInfoPanel(Utils.getBooleanPreference(context, "ixvalin_device_info_panel", false));
    }

    private void setDeviceInfoPanel(final boolean visibility) {
        // Callers include socket threads, so the change is posted to the UI thread.
        runOnUiThread(() -> {
            mDeviceInfoPanel.setVisibility(visibility ? View.VISIBLE : View.GONE);

            onPrepareDeviceInfoPanel(visibility);
        });
    }

//    DOWNLOAD REPORT WATCHER

    @SuppressLint("Range")
    private void doDownloadWatcherAction(final Intent intent) {
        // -1 when the broadcast carries no id; the query then finds no row.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final Cursor cursor = mDownloadManager.query(new DownloadManager.Query()
                .setFilterById(downloadId));
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                Dlog.i(TAG, "doDownloadWatcherAction", "Unable to get download info: " + downloadId);
                cursor.close();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            String fallbackPath = getString(R.string.ixvalin_fallback);

            Dlog.i(TAG, "doDownloadWatcherAction", "Finished download\n"
                    + "ID: " + downloadId + "\n"
                    + "Status: " + status + "\n"
                    + "Local: " + local);

            // Only successful downloads change playback state.
            if (DownloadManager.STATUS_SUCCESSFUL != status) {
                Dlog.i(TAG, "doDownloadWatcherAction", "Unsuccessful download occurred");
                cursor.close();
                return;
            }

            // The description holds the channel for media downloads and the fallback folder name
            // for the fallback, so it tells the two apart.
            if (ObjectUtils.notEqual(fallbackPath, description)) {
                // A finished audio file flags an audio restart, and a visual one too when there is
                // no audio playlist. Any other file flags a visual restart. The flags take effect
                // when each loop is next at its start.
                if (Channel.isAudioChannel(description)) {
                    isRestartAudio.set(true);

                    if (mAudioPlaylist.isEmpty()) {
                        isRestartVisual.set(true);
                    }
                }
                else {
                    isRestartVisual.set(true);
                }
            }
            else {
                // A finished fallback is installed at once.
                setRequestOptions();
            }

            cursor.close();
        }
        else {
            Dlog.i(TAG, "doDownloadWatcherAction", "Unable to get download info: " + downloadId);
        }
    }

//    PRECONDITIONS

    private void onCheckInitialInternetConnection() {
        Dlog.i(TAG, "onCheckInitialInternetConnection", "Checking initial internet connection");

        if (!Utils.hasInternetConnection(context)) {
            // A boot launch with no internet sets the alarms again from the stored scenario.
            if (null != getIntent() && "ixvalin.online.intent.action.BOOT_LAUNCH".equals(getIntent().getAction())) {
                onHandleScenarioAlarms();
            }

            onShowToast(R.string.toast_no_internet, Toast.LENGTH_LONG);
        }
    }

    private void onCheckPreconditions() {
        Dlog.i(TAG, "onCheckPreconditions", "Checking preconditions");

        // Short-circuit chain: each check that fails requests its permission or opens its settings
        // screen and stops the chain; only when all pass is the pop-up window screen offered.
        if (onRequestPermissions()
                && onCheckNotificationPolicyAccess()
                && onCheckBatteryOptimization(this)
                && onCheckCanDrawOverlayPermission()) {
            onCheckPopUpWindowPermission();
        }
    }

    private boolean onRequestPermissions() {
        // Collects the permissions not yet granted; exact alarms count only on Android 12 and up.
        String[] permissions = {};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {

            permissions = ArrayUtils.add(permissions,
                    Manifest.permission.SCHEDULE_EXACT_ALARM);
        }

        // Also queues the exact-alarm settings screen when not granted; its result is not used
        // here.
        onCheckExactAlarmsPermission();

        Dlog.i(TAG, "onRequestPermissions", "Checking read phone state permission");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            permissions = ArrayUtils.add(permissions, Manifest.permission.READ_PHONE_STATE);
        }

        // True only when nothing had to be requested.
        boolean isAllPermissionsGranted = permissions.length == 0;

        if (!isAllPermissionsGranted) {
            Dlog.i(TAG, "onRequestPermissions", "Requesting permissions");

            ActivityCompat.requestPermissions(this, permissions,
                    Constants.RUNTIME_PERM_CODE);
        }

        return isAllPermissionsGranted;
    }

    private boolean onCheckNotificationPolicyAccess() {
        Dlog.i(TAG, "onCheckNotificationPolicyAccess", "Checking notification policy access");

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Dlog.e(TAG, "onCheckNotificationPolicyAccess", "Unable to get notification manager");

            return true;
        }

        // Once the settings screen proved missing, the check always passes; a missing notification
        // manager also passes.
        boolean isAccessGranted = !isNotificationsSettingsAvailable.get()
                || notificationManager.isNotificationPolicyAccessGranted();

        if (!isAccessGranted) {
            Dlog.w(TAG, "onCheckNotificationPolicyAccess",
                    "Notification policy access hasn't been granted yet");

            mDelayHandler.post(mShowDoNotDisturbSettings);
        }

        return isAccessGranted;
    }

    private boolean onCheckExactAlarmsPermission() {
        Dlog.i(TAG, "onCheckExactAlarmsPermission", "Checking exact alarms permission");

        if (KotlinUtils.isAlarmPermissionGranted(context)) {
            Dlog.i(TAG, "onCheckExactAlarmsPermission", "Permission is granted");

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckExactAlarmsPermission", "Requesting permission");

            // The settings screen opens after SYSTEM_SETTINGS_DELAY_MS; the caller gets false at
            // once.
            mDelayHandler.postDelayed(mCanScheduleExactAlarmsSettings, Constants.SYSTEM_SETTINGS_DELAY_MS);
            return false;
        }
    }

    private boolean onCheckCanDrawOverlayPermission() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());

        Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Checking can draw overlay permission");

        // One manufacturer, matched by its lowercase name, never gets the overlay request.
        if (!Settings.canDrawOverlays(this) && !manufacturer.contains("oppo")) {
            Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Requesting permission");

            mDelayHandler.postDelayed(mShowCanDrawOverlaySettings, Constants.SYSTEM_SETTINGS_DELAY_MS);
            return false;
        }
        else {
            Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Permission is granted");
        }
        return true;
    }

    public boolean onCheckBatteryOptimization(Context context) {
        final String packageName = context.getPackageName();
        final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        // true when the system already exempts this package from battery optimization; otherwise
        // the settings screen is queued.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        else {
            mDelayHandler.postDelayed(mShowBatterySettings, Constants.SYSTEM_SETTINGS_DELAY_MS);
            return false;
        }
    }

    private boolean onCheckStreamVolume() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns true only when a stored mute setting could not be applied for lack of
        // notification policy access; onShowIxvalin then stops. With no stored setting nothing
        // changes.
        if (preferences.contains("ixvalin_mute_media")) {
            boolean isMuted = preferences.getBoolean("ixvalin_mute_media",
                    false);

            return !setStreamVolume(isMuted);
        }
        else {
            return false;
        }
    }

    private boolean onCheckDeviceId() {
        boolean isAwaitApp = Utils.getBooleanPreference(context, "ixvalin_await_app", false);

        // An awaiting device passes even without an input id.
        if (isAwaitApp || StringUtils.isNotBlank(Utils.getPreference(context, "ixvalin_input_id", ""))) {
            return true;
        }
        else {
            Dlog.i(TAG, "onCheckDeviceId", "No stored input id");
            // Without an input id the login form is shown and the connect checks stop.
            mDelayHandler.post(mShowLoginForm);
            return false;
        }
    }

    private boolean onCheckDeviceGuid() {
        boolean isLoggedIn = Utils.isLoggedIn(context);

        if (isLoggedIn) {
            return true;
        }
        else {
            Dlog.i(TAG, "onCheckDeviceGuid", "No stored GUID");
            // A missing GUID emits newGUID; the reply arrives in mSocketGuidCall.
            onEmitGuid();

            return false;
        }
    }

    private boolean onCheckAwaitState() {
        Dlog.i(TAG, "onCheckAwaitState", "Checking await state");

        if (Utils.getBooleanPreference(context, "ixvalin_await_app", false)) {
            onEmitCorporateGuid();
            // This must follow onEmitCorporateGuid, which posts mUnauthorized and removes
            // mShowIxvalin. Done in this order, only mShowIxvalin stays pending, 5 s later.
            mDelayHandler.removeCallbacks(mUnauthorized);
            mDelayHandler.postDelayed(mShowIxvalin, Constants.DEF_IXVALIN_DELAY_MS);

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckAwaitState", "Device hasn't been awaiting");
            return false;
        }
    }

    private boolean onCheckResetState() {
        Dlog.i(TAG, "onCheckResetState", "Checking reset state");

        if (Utils.isCorporateDevice(context)) {
            onEmitCorporateGuid();
            // As in onCheckAwaitState, this follows onEmitCorporateGuid so its pending
            // mUnauthorized is cancelled and mShowIxvalin is rescheduled for 5 s.
            mDelayHandler.removeCallbacks(mUnauthorized);
            mDelayHandler.postDelayed(mShowIxvalin, Constants.DEF_IXVALIN_DELAY_MS);

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckResetState", "Device wasn't corporate");
            return false;
        }
    }

    private void onCheckAuthorizationData(final String authorizationId) {
        if (StringUtils.isBlank(authorizationId)) {
            return;
        }

        // Only text that matches the device id or corporate id pattern is used; anything else is
        // ignored without feedback.
        if (Constants.INSTANCE.getDEVICE_ID_PATTERN().matcher(authorizationId).matches()
                || Constants.INSTANCE.getCORP_ID_PATTERN().matcher(authorizationId).matches()) {
            Dlog.i(TAG, "onCheckAuthorizationData", "Checking login data: " + authorizationId);

            onWindowFocusChanged(true);
            onHideInputWindow(mLoginForm);

            // An id starting with "w" in any case is corporate and moves to the name step, as with
            // "W123"; any other id is a device input id and newGUID is emitted at once.
            if (StringUtils.startsWithIgnoreCase(authorizationId, "w")) {
                Utils.setPreference(context, "ixvalin_corp_id", authorizationId);

                mLoginQr.setVisibility(View.GONE);
                mDeviceIdForm.setVisibility(View.GONE);
                mDeviceNameForm.setVisibility(View.VISIBLE);
            }
            else {
                Utils.setPreference(context, "ixvalin_input_id", authorizationId);
                onEmitGuid();
            }
        }
    }

    //    COMPONENT USE CASES

    private void onCheckTicker(final Playlist source) {
        Dlog.i(TAG, "onCheckTicker", "Checking ticker");

        if (source == null) {
            Dlog.w(TAG, "onCheckTicker", "Unable to obtain current playlist");
            return;
        }

        // The first text or RSS stripe wins: text shows directly, and RSS goes through
        // RssTickerTask, which keeps refreshing itself.
        for (final Ticker ticker : source.getStripes()) {
            final Stripe stripe = ticker.getStripe();

            if (stripe.isText()) {
                onPrepareTicker(ticker, stripe.getContent());
                break; /* Use only one stripe text at a time */
            }
            else if (stripe.isRss()) {
                mIxvalinHandler.post(new RssTickerTask(ticker));
                break; /* Use only one stripe text at a time */
            }
        }
    }

    private void onCheckOverlay(final Playlist source) {
        Dlog.i(TAG, "onCheckOverlay", "Checking overlay");

        // No overlay clears the stored one and destroys the view. Image overlays reset the stored
        // overlay first, so they are rebuilt each time; widget overlays keep it, so an unchanged
        // widget is not reloaded.
        final Overlay overlay = source.getOverlay();

        if (overlay == null) {
            Dlog.w(TAG, "onCheckOverlay", "Overlay hasn't been provided");
            mainViewModel.setOverlay("");
            onDestroyOverlay();
        }
        else if (overlay.isImage()) {
            mainViewModel.setOverlay("");
            onCreateOverlay(String.format(Overlay.IMAGE_TEMPLATE, overlay.getUrl()));
        }
        else if (overlay.isWidget()) {
            onCreateOverlay(overlay.getOverlay());
        }
    }

//    DATA EMITTERS

    private void onEmitGuid() {
        // Refused only when no reconnect is under way and the socket is missing or down; the login
        // form then returns.
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitGuid", "Socket: connection hasn't been established");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            mDelayHandler.post(mShowLoginForm);
            return;
        }

        final String event = "newGUID";
        JSONObject payload;

        try {
            payload = new JSONObject().put("inputId", Utils.getPreference
                    (context, "ixvalin_input_id", ""));
            Dlog.i(TAG, "onEmitGuid", "Event " + event + " payload: " + payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitGuid", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitGuid", "Emitting " + event + " event");
        socket.emit(event, payload);

        // Device specs follow after EMIT_SPECS_MS; mUnauthorized fires after 5 s unless a GUID or
        // schedule reply removes it.
        mDelayHandler.postDelayed(mEmitDeviceSpecs, Constants.EMIT_SPECS_MS);
        mDelayHandler.postDelayed(mUnauthorized, 5 * 1_000);
    }

    private void onEmitCorporateGuid() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitCorporateGuid", "Socket: connection hasn't been established");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            mDelayHandler.post(mShowLoginForm);
            return;
        }

        final String event = "corporate-new";
        JSONObject payload;

        final DeviceInfo deviceInfo = new DeviceInfo();
        // Storage stats fill the memory fields; internal and SD values are summed in the payload.
        Utils.getStorageStats(context, deviceInfo);

        try {
            payload = new JSONObject()
                    .put("corporateId", Utils.getPreference(context, "ixvalin_corp_id", ""))
                    .put("unapproved_guid", generateDeviceID())
                    .put("name", Utils.getPreference(context, "ixvalin_corp_name", ""))
                    .put("ipv4_address", Utils.getIpAddress(true))
                    .put("os", "android")
                    .put("model", Build.MODEL)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("avail_mem", deviceInfo.getAvail_int_mem() + deviceInfo.getAvail_sd_mem())
                    .put("total_mem", deviceInfo.getTotal_int_mem() + deviceInfo.getTotal_sd_mem())
                    .put("version_name", BuildConfig.VERSION_NAME);
            Dlog.i(TAG, "onEmitCorporateGuid", "Event " + event + " payload: " + payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitCorporateGuid", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitCorporateGuid", "Emitting " + event + " event");
        socket.emit(event, payload);

        mDelayHandler.postDelayed(mUnauthorized, 5 * 1_000);

        Dlog.i(TAG, "onEmitCorporateGuid", "Continue with device GUID...");
        // onCheckAwaitState and onCheckResetState post mShowIxvalin again after this returns, so
        // their 5 s delay is what takes effect.
        mDelayHandler.removeCallbacks(mShowIxvalin);

        final String duid = Utils.getPreference(context, "ixvalin_duid", "");
        Dlog.i(TAG, "onEmitCorporateGuid", "Storing ixvalin_guid: " + duid);

        // ixvalin_guid is copied from ixvalin_duid. Once ixvalin_duid is stored, the blank-GUID guards
        // in onEmitDeviceInfo and onEmitDeviceSpecs stop blocking.
        Utils.setPreference(context, "ixvalin_guid", duid);

        if (!Utils.isCorporateDevice(context)) {
            onEmitCred();
        }

        isDeviceInfoForced.set(true);
    }

    private void onEmitCred() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitCred", "Socket: connection hasn't been established (onEmitCred)");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            // A refused cred returns to the ixvalin, not to login.
            mDelayHandler.post(mShowIxvalin);
            return;
        }

        final String event = "cred";
        JSONObject payload;
        try {
            payload = new JSONObject().put("inputId", Utils.getPreference(context, "ixvalin_input_id", ""))
                    .put("GUID", Utils.getPreference(context, "ixvalin_guid", ""))
                    .put("DUID", Utils.getPreference(context, "ixvalin_duid", ""));
            Dlog.i(TAG, "onEmitCred", "Event " + event + " payload: " + payload);
        } catch (JSONException e) {
            Dlog.e(TAG, "onEmitCred", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitCred", "Emitting " + event + " event");
        socket.emit(event, payload);

        // Specs follow 5 s later, and the ixvalin is shown after DEF_IXVALIN_DELAY_MS unless a
        // schedule reply removes it first.
        mDelayHandler.postDelayed(mEmitDeviceSpecs, 5 * 1_000);
        mDelayHandler.postDelayed(mShowIxvalin, Constants.DEF_IXVALIN_DELAY_MS);
    }

    private void onEmitFallback() {
        final String event = "getFallBack";
        // The request is keyed by the locally generated device id, not the server GUID.
        final String duid = Utils.getPreference(context, "ixvalin_duid", "");

        try {
            final JSONObject payload = new JSONObject().put("GUID", duid);

            Dlog.i(TAG, "onEmitFallback", "Emitting " + event + " event");
            Dlog.i(TAG, "onEmitFallback", "Event " + event + " JSON: " + payload);

            socket.emit(event, payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitFallback", "Unable to create " + event + " JSON object", e);
        }
    }

    /**
     * Callers pass whether the current playlist is available: the ready flag from
     * onPreparePlaylists, the downloaded state from onDownloadMediaFiles, false with no stored
     * scenario and true when no event is current.
     */
    private void onEmitPlaylistStatus(final boolean isPlaying) {
        final String event = "hdmiStatus";

        try {
            final JSONObject payload = new JSONObject().put("status", isPlaying);

            Dlog.i(TAG, "onEmitPlaylistStatus", "Event " + event + " JSON: " + payload);
            Dlog.i(TAG, "onEmitPlaylistStatus", "Emitting " + event + " event");

            socket.emit(event, payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitPlaylistStatus", "Unable to create " + event + " JSON object", e);
        }
    }

    private void onEmitPreview(final String base64) {
        final String event = "preview";

        Dlog.i(TAG, "onEmitPreview", "Event " + event + " base64 string:\n" + base64);
        Dlog.i(TAG, "onEmitPreview", "Emitting " + event + " event");

        // An empty string means no screenshot could be taken.
        socket.emit(event, base64);
    }

    private void onEmitDeviceInfo() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.i(TAG, "onEmitDeviceInfo", "Socket: connection hasn't been established (onEmitDeviceInfo)");
            return;
        }

        // Nothing is sent until a GUID is stored.
        if (StringUtils.isBlank(Utils.getPreference(context, "ixvalin_guid", null))) {
            return; // GUID is not yet assigned
        }

        final String event = "deviceInfo";
        DeviceInfo deviceInfo = mDeviceInfoModel.getInfo().getValue();
        String json = gson.toJson(deviceInfo);

        Dlog.i(TAG, "onEmitDeviceInfo", "Emitting " + event + " event");
        socket.emit(event, json);
        // Clears the forced flag only after an actual emit.
        isDeviceInfoForced.set(false);
    }

    private void onEmitDeviceSpecs() {
        Dlog.i(TAG, "onEmitDeviceSpecs", "Emitting deviceSpecs event");

        // A down socket is rebuilt and the emit tried again after EMIT_SPECS_MS; this repeats
        // until the socket is connected or reconnecting.
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.i(TAG, "onEmitDeviceSpecs",
                    "Socket: connection hasn't been established (onEmitDeviceSpecs)");
            setSocketConnection();
            mDelayHandler.postDelayed(mEmitDeviceSpecs, Constants.EMIT_SPECS_MS);
            return;
        }

        if (StringUtils.isBlank(Utils.getPreference(context, "ixvalin_guid", null))) {
            return;
        }

        // collectDeviceSpecs may return null, and then nothing is sent.
        DeviceSpecs deviceSpecs = DeviceSpecsCollector.collectDeviceSpecs(this);
        if (deviceSpecs != null) {
            String deviceSpecsJson = DeviceSpecsCollector.INSTANCE
                    .getGsonForDeviceSpecs()
                    .toJson(deviceSpecs);

            Dlog.i(TAG, "onEmitDeviceSpecs", "Emitting deviceSpecs "
                    + deviceSpecsJson);

            socket.emit("deviceSpecs", deviceSpecsJson);
        }
    }

    /**
     * Preference keys for the failure records and the running total of committed bytes, shared by
     * onDownloadMediaFiles, validateSpaceForPlaylist and the monitor.
     */
    private static final String FAILED_MEDIA = "failed_media";
    private static final String FAILED_MEDIA_IDS = "failed_media_ids";
    private static final String COMMITED_SIZE_KEY = "commitedSize";

    /**
     * Cleans the ixvalin before moving files to the bin and shows it again afterwards, so files are
     * moved while nothing is displayed.
     */
    private class DeleteOutdatedFilesTask implements Runnable
    {
        private final String TAG = DeleteOutdatedFilesTask.class.getSimpleName();

        private final Set<File> files;

        private DeleteOutdatedFilesTask(Set<File> files)
        {
            this.files = files;
        }

        @Override
        public void run()
        {
            Dlog.i(TAG, "DeleteOutdatedFilesTask$run", "Executing delete outdated files task");
            onCleanIxvalin();
            // Files go to a bin rather than being deleted, so onDownloadMediaFiles can restore
            // them when a later scenario needs them again.
            fileUtils.moveFilesToBin(files);
            onShowIxvalin();
        }
    }

    /**
     * Matches a new scenario with storage and DownloadManager, then makes it the stored one. It
     * sets the delta and alarms, fetches RSS feeds, adopts or cancels unfinished downloads, then
     * reuses, restores, refuses or enqueues each item's file, stores the scenario and decides
     * whether to restart or show. Synchronized with onResetDownloads.
     */
    private synchronized void onDownloadMediaFiles(final @NonNull Scenario actualScenario)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final File downloadDirectory = fileUtils.getDownloadsDirectory(this);
        if (downloadDirectory == null) {
            Dlog.e(TAG, "onDownloadMediaFiles", "Unable to get access to external storage");
            mDelayHandler.post(mStorageError);
            return;
        }

        Dlog.i(TAG, "onDownloadMediaFiles", "Handling time delta");
        // Must run before the alarms: they subtract the delta set here from each period edge.
        onHandleTimeDelta(actualScenario);

        Dlog.i(TAG, "onDownloadMediaFiles", "Handling scenario alarms");
        onHandleScenarioAlarms(actualScenario);

        Dlog.i(TAG, "onDownloadMediaFiles", "Collecting actual playlists items and storing RSS feeds");

        final List<Item> actualItems = new ArrayList<>();
        final Set<String> cachedAddresses = new HashSet<>();
        // Only base-area events contribute media and feeds.
        for (Event event : actualScenario.getAreas()) {
            if (AreaType.isBaseAreaType(event.getArea())) {
                Playlist playlist = event.getPlaylist();
                Collections.addAll(actualItems, playlist.getMedias());
                for (Ticker ticker : playlist.getStripes()) {
                    Stripe stripe = ticker.getStripe();
                    if (!stripe.isRss()) continue;

                    final String address = stripe.getContent();
                    if (StringUtils.isBlank(address)) {
                        Dlog.w(TAG, "onDownloadMediaFiles", "Unable to obtain RSS feed address");
                        continue;
                    }

                    // Each feed address is fetched once per scenario, in the background; the text
                    // is stored with the address itself as the preference key.
                    if (cachedAddresses.add(address)) {
                        AsyncTask.execute(() -> {
                            final String content = RssFeedParser.parseRss(address);
                            if (StringUtils.isBlank(content)) {
                                Dlog.e(TAG, "onDownloadMediaFiles", "Unable to parse RSS feed: " + address);
                                return;
                            }

                            Utils.setPreference(context, address, content);
                        });
                    }
                }
            }
        }

        Dlog.i(TAG, "onDownloadMediaFiles", "Actualizing RSS feeds shared preferences");
        SharedPreferences.Editor editor = sp.edit();
        Set<String> savedAddresses = sp.getAll().keySet();
        for (String address : savedAddresses) {
            // Every preference key without the "ixvalin_" prefix is treated as an RSS feed address
            // and removed unless the current scenario still uses it.
            if (!address.startsWith("ixvalin_") && !cachedAddresses.contains(address)) {
                Dlog.i(TAG, "onDownloadMediaFiles", "Shared preference to be removed: " + address);
                editor.remove(address);
            }
        }
        editor.apply();

        Dlog.i(TAG, "onDownloadMediaFiles", "Actualizing unfinished downloads");
        final Map<String, Long> downloadIdsByPath = new HashMap<>();
        final Map<Long, File> unfinishedDownloadFiles = new HashMap<>();
        // The cursor may be null; the loop condition allows for it, and try-with-resources does
        // not close a null resource.
        try (Cursor cursor = mDownloadManager.query(unsuccessful)) {
            final String fallback = getString(R.string.ixvalin_fallback);
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                Dlog.i(TAG, "onDownloadMediaFiles", "Unfinished download"
                        + "\nID: " + id
                        + "\nStatus: " + status
                        + "\nURI: " + uri
                        + "\nLocal URI: " + file
                        + "\nDescription: "+ title);
                // The fallback download is left alone here; onDownloadFallback manages it.
                if (fallback.equals(title)) {
                    Dlog.i(TAG, "onDownloadMediaFiles", "Download is fallback");
                } else {
                    // The local file of every unfinished media download is remembered; files of
                    // downloads kept below are taken out before deletion.
                    file = StringUtils.isBlank(file) ? "" : Uri.parse(file).getPath();
                    unfinishedDownloadFiles.put(id, new File(StringUtils.isBlank(file) ? "" : file));
                    String path = Uri.parse(uri).getPath();
                    boolean remove = true;
                    if (StringUtils.isNotBlank(path)) {
                        for (Item actualItem : actualItems) {
                            Media actualMedia = actualItem.getMedia();
                            if (actualMedia == null) continue;
                            Uri mediaUri = Uri.parse(actualMedia.getContent());
                            // Matching uses only the URI path, ignoring host and query. Every item
                            // with that path gets this id, and if several downloads share a path,
                            // the last one found stays in downloadIdsByPath.
                            if (path.equals(mediaUri.getPath())) {
                                actualMedia.setDownloadId(id);
                                downloadIdsByPath.put(path, id);
                                remove = false;
                            }
                        }
                    }
                    if (remove) {
                        mDownloadManager.remove(id);
                    }
                    Dlog.i(TAG, "onDownloadMediaFiles", "Cancel status: " + remove);
                }
            }
        }

        Dlog.i(TAG, "onDownloadMediaFiles", "Deleting files related to canceled downloads");
        // Ids still tracked are removed, so only files of cancelled downloads are deleted.
        unfinishedDownloadFiles.keySet().removeAll(downloadIdsByPath.values());
        fileUtils.onDeleteFiles(unfinishedDownloadFiles.values());

        Dlog.i(TAG, "onDownloadMediaFiles", "Collecting outdated playlists items");
        final List<Item> outdatedItems = new ArrayList<>();
        // The previous scenario's items give the download id of a file already on disk.
        final String serializedScenario = sp.getString("ixvalin_schedule", StringUtils.EMPTY);
        final Scenario outdatedScenario = gson.fromJson(serializedScenario, Scenario.class);
        if (outdatedScenario != null) {
            for (Event event : outdatedScenario.getAreas()) {
                if (AreaType.isBaseAreaType(event.getArea())) {
                    Collections.addAll(outdatedItems, event.getPlaylist().getMedias());
                }
            }
        }

        Dlog.i(TAG, "onDownloadMediaFiles", "Collecting required files");
        final Set<File> requiredFiles = new HashSet<>();
        final Map<File, Long> newDownloads = new HashMap<>();
        // Tracking starts over; only downloads this scenario keeps or starts are added back.
        mCurrentDownloads.clear();

        // Starts at 0 because validateSpaceForPlaylist, the only caller, removes the key just
        // before.
        long commitedSize = PreferenceManager.getDefaultSharedPreferences(context).getLong(COMMITED_SIZE_KEY, 0);

        for (Item actualItem : actualItems) {
            // Web items are shown from their URL and never downloaded.
            if (MediaType.isWebMediaType(actualItem)) {
                Dlog.i(TAG, "onDownloadMediaFiles", "Media resource isn't supposed to be downloaded");
                continue;
            }

            final Media actualMedia = actualItem.getMedia();
            if (actualMedia == null) {
                Dlog.w(TAG, "onDownloadMediaFiles", "Unable to obtain item's media");
                continue;
            }

            final Uri mediaUri = Uri.parse(actualMedia.getContent());
            final String mediaPath = mediaUri.getPath();
            if (StringUtils.isBlank(mediaPath)) {
                Dlog.w(TAG, "onDownloadMediaFiles", "Unable to obtain media's download path");
                continue;
            }

            final String actualFileName = mediaUri.getLastPathSegment();
            if (StringUtils.isBlank(actualFileName)) {
                Dlog.e(TAG, "onDownloadMediaFiles", "Unable to obtain file name");
                continue;
            }

            // Files are named by the URI's last segment only, so two items whose URIs end in the
            // same name share one local file.
            File file = new File(downloadDirectory, actualFileName);
            // A matching file in the bin is restored and used instead of downloading it again.
            File fileFromBin = FileUtils.INSTANCE.restoreFileFromBin(actualFileName, downloadDirectory);
            if (fileFromBin != null) {
                file = fileFromBin;
            }

            Dlog.i(TAG, "onDownloadMediaFiles", "Setting file for actual item: " + actualFileName);
            actualMedia.setFile(file);
            requiredFiles.add(file);

            Long mediaDownloadId = downloadIdsByPath.get(mediaPath);


            // A running download for the same path is adopted, and its size counts toward the
            // committed total.
            if (mediaDownloadId != null && mediaDownloadId != 0L) {
                Dlog.i(TAG, "onDownloadMediaFiles", "File " + actualFileName + " has already been downloading: " + mediaDownloadId);
                actualMedia.setDownloadId(mediaDownloadId);
                commitedSize += actualMedia.getSize();
                mCurrentDownloads.put(mediaDownloadId, actualMedia);
                continue;
            } else if (file.exists() && fileFromBin == null) {
                for (Item outdatedItem : outdatedItems) {
                    Media outdatedMedia = outdatedItem.getMedia();
                    if (outdatedMedia == null) continue;
                    mediaDownloadId = outdatedMedia.getDownloadId();
                    Uri outdatedMediaUri = Uri.parse(outdatedMedia.getContent());
                    final String outdatedFileName = outdatedMediaUri.getLastPathSegment();
                    if (actualFileName.equals(outdatedFileName) && mediaDownloadId != 0L) {
                        Dlog.i(TAG, "onDownloadMediaFiles", "File " + actualFileName + " has already been downloaded: " + mediaDownloadId);
                        actualMedia.setDownloadId(mediaDownloadId);
                        mCurrentDownloads.put(mediaDownloadId, actualMedia);
                        break;
                    }
                }
                continue;
            }
            // From here the item needs a download or a bin registration.
            ApiHelper.updateUserAgentData(this);

            // The running total is committed synchronously before the acceptance check.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(COMMITED_SIZE_KEY, commitedSize)
                    .commit();

            String jsonSerializeFailedMedias = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(FAILED_MEDIA, gson.toJson(new FailedMediasModel()));


            FailedMediasModel failedMediasModel = gson.fromJson(jsonSerializeFailedMedias,
                    FailedMediasModel.class);

            Dlog.i(TAG, "onDownloadMediaFiles", "GUID Download files -> user-agent: " + ApiHelper.provideUserAgentInfo());

            // Media the device can't accept is skipped and recorded as failed with code 507.

            Set<String> failedMediaIds = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(FAILED_MEDIA_IDS, new HashSet<>());

            // Media the device cannot take is recorded once under its id with status 507 and
            // skipped; the monitor shows the record.
            if (!fileUtils.isMediaAcceptable(actualItem.getMedia(), this)) {

                if (failedMediasModel == null || failedMediasModel.getFailedMedias() == null) {
                    ArrayList<FailDownload> list = new ArrayList<>();
                    failedMediasModel = new FailedMediasModel(list);
                }

                boolean exist = false;

                // The model exists here, created just above when it was missing.
                for (FailDownload downloaded : Objects.requireNonNull(failedMediasModel.getFailedMedias())) {
                    if (actualItem.getMedia().getId() == downloaded.getId()) {
                        exist = true;
                    }
                }

                if (!exist) {
                    failedMediasModel.getFailedMedias().add(
                            new FailDownload(
                                    actualItem.getMedia().getId(),
                                    actualItem.getMedia().getName(),
                                    actualItem.getChanel(),
                                    actualItem.getMedia().getSize(),
                                    507,
                                    System.currentTimeMillis()));

                    failedMediaIds.add("" + actualItem.getMedia().getId());

                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString(FAILED_MEDIA, gson.toJson(failedMediasModel))
                            .putStringSet(FAILED_MEDIA_IDS, failedMediaIds)
                            .commit();

                }

                Dlog.i(TAG, "onDownloadMediaFiles", "Device can't accept the file: " + actualItem.getMedia().getName());
                continue;
            }

            // An accepted item leaves the failure records, and its size is added before the
            // download starts. Example: accepted items of 100 MB and 300 MB leave the total at 400
            // MB.
            failedMediaIds.remove("" + actualItem.getMedia().getId());

            commitedSize += actualItem.getMedia().getSize();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(COMMITED_SIZE_KEY, commitedSize)
                    .putStringSet(FAILED_MEDIA_IDS, failedMediaIds)
                    .commit();

            if (failedMediasModel != null && failedMediasModel.getFailedMedias() != null) {

                FailDownload failDownload = null;

                for (FailDownload downloaded : failedMediasModel.getFailedMedias()) {
                    if (actualItem.getMedia().getId() == downloaded.getId()) {
                        failDownload = downloaded;
                    }
                }

                if (failDownload != null) {
                    failedMediasModel.getFailedMedias().remove(failDownload);

                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString(FAILED_MEDIA, gson.toJson(failedMediasModel))
                            .commit();
                }
            }

            try {


                Long downloadId;

                // A restored file is registered with DownloadManager so it gets an id like a real
                // download.
                if (fileFromBin != null) {
                    downloadId = FileUtils.INSTANCE.registerFileInDownloadManager(mDownloadManager, actualFileName, fileFromBin);
                    Dlog.i(TAG, "onDownloadMediaFiles", "Successfully restored and registered in DownloadManager, file " + actualFileName);
                } else {
                    // New downloads carry the channel as their description, which
                    // doDownloadWatcherAction uses to tell audio from visual, and ApiHelper's
                    // User-Agent.
                    downloadId = mDownloadManager.enqueue(new DownloadManager.Request(mediaUri)
                            .setTitle(getString(R.string.ixvalin_download_media, actualFileName))
                            .setDescription(actualItem.getChanel())
                            .addRequestHeader("User-Agent", ApiHelper.provideUserAgentInfo())
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, actualFileName));
                    Dlog.i(TAG, "onDownloadMediaFiles", "Starting download " + downloadId + ": " + mediaUri);
                }

                actualMedia.setDownloadId(downloadId);
                // A non-empty newDownloads prevents the immediate restart below; the completion
                // broadcast flags the restart instead.
                newDownloads.put(file, downloadId);
                downloadIdsByPath.put(mediaPath, downloadId);
                mCurrentDownloads.put(downloadId, actualMedia);
            } catch (RuntimeException exception) {
                // A failed enqueue is logged and the item keeps no download id.
                Dlog.e(TAG, "onDownloadMediaFiles", "Unable to start download: " + mediaPath, exception);
            }

        }

        // The playlist for now is resolved again with the new scenario.
        final Showtime showtime = onEvaluateScenario(actualScenario);
        mainViewModel.resolvePlaylist(showtime);

        Utils.setMonitorPlaylistDuration(mMonitorPlaylistDuration, showtime);
        Utils.setMonitorScenarioUpdate(mMonitorScenarioUpdate, actualScenario);
        String serial = gson.toJson(actualScenario, Scenario.class);
        // Only now does the scenario become ixvalin_schedule, and the candidate is removed.
        Utils.setPreference(context, "ixvalin_schedule", serial);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("ixvalin_schedule_candidate")
                .apply();

        // Audio content mutes the visual player on the main thread.
        if (Utils.isAudioEvent(showtime)) {
            isAudioContent.set(true);
            mDelayHandler.post(mMuteVideo);
        }


        onEmitPlaylistStatus(Utils.isDownloadedEvent(this, showtime));

        Dlog.i(TAG, "onDownloadMediaFiles", "Actualizing outdated files");
        boolean isShowIxvalin = true;

        // Files in the downloads folder that no item needs are moved out by a task that also
        // re-shows the ixvalin.
        final Set<File> outdatedFiles = new HashSet<>();
        final File[] filesArray = downloadDirectory.listFiles();
        if (filesArray != null && filesArray.length > 0) {
            Collections.addAll(outdatedFiles, filesArray);
            outdatedFiles.removeAll(requiredFiles);
            if (!outdatedFiles.isEmpty()) {
                // The task itself reshows the ixvalin, so the later show and restart steps are
                // suppressed.
                mDelayHandler.post(new DeleteOutdatedFilesTask(outdatedFiles));
                isShowIxvalin = false;
            } else Dlog.i(TAG, "onDownloadMediaFiles", "All prestored files are required");
        } else Dlog.i(TAG, "onDownloadMediaFiles", "No files were prestored");

        // Defaults to true when never stored.
        boolean refreshWeb = sp.getBoolean("ixvalin_refresh_web", true);
        // Compares with equals; a missing previous scenario always counts as different.
        boolean diff = ObjectUtils.notEqual(outdatedScenario, actualScenario);
        Dlog.i(TAG, "onDownloadMediaFiles", "mNewDownloads" + newDownloads.isEmpty() + "isShowIxvalin" + isShowIxvalin + "refresh" + refreshWeb + ", diff: " + diff);
        // Restarts right away only when no download is pending, no clean-up task will show the
        // ixvalin, and either the scenario changed or a web playlist must reload after a
        // disconnect.
        if (newDownloads.isEmpty() && isShowIxvalin && (!isWebLoaded.get() && refreshWeb || diff)) {
            mDelayHandler.post(mRestartIxvalin);
            isShowIxvalin = false;
        }

        // Otherwise shows only when asked to continue or when the ixvalin is not yet on screen.
        if (isShowIxvalin && (isContinueIxvalin.get() || !Utils.isViewShown(mIxvalinLayout))) {
            mDelayHandler.post(mShowIxvalin);
        }

        // The refresh state applies to one scenario and is reset here.
        Utils.setPreference(context, "ixvalin_refresh_web", false);
        isWebLoaded.set(false);

        isDeviceInfoForced.set(true);
    }

  /**
   * Keeps the local fallback in step with the server's item: bad media or paths reset to the
   * default, a matching downloaded file is kept, a matching unfinished download keeps running, and
   * otherwise old files are deleted, a new download is enqueued and the item stored.
   */
  private void onDownloadFallback(final Item fallback) {
    final String ixvalin = getString(R.string.ixvalin_fallback);

    final Media media = fallback.getMedia();

    // obtaining external storage of application files
    final File path = fileUtils.getExternalStorage(this, ixvalin);

    if (media == null) {
      Dlog.w(TAG, "onDownloadFallback", "Unable to obtain fallback item's media");
      setDefaultRequestOptions();
    } else if (path == null) {
      Dlog.e(TAG, "onDownloadFallback", "Unable to get access to fallback storage");
      mDelayHandler.post(mStorageError);
    } else {
      final String url = media.getContent();
      final Uri uri = Uri.parse(url);
      final String contentPath = Uri.parse(url).getPath();
      if (StringUtils.isBlank(contentPath)) {
        Dlog.w(TAG, "onDownloadFallback", "Unable to obtain fallback's download path");
        setDefaultRequestOptions();
      } else {
        final String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || StringUtils.isBlank(fileName)) {
          Dlog.e(TAG, "onDownloadFallback", "Unable to obtain fallback's file name");
          setDefaultRequestOptions();
        } else {

          // The file is set so the stored item can later be checked for completeness.
          media.setFile(new File(path,  fileName));

          // obtaining old fallback data from preferences
          final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          final Item oldFallback = gson.fromJson(preferences.getString("ixvalin_fallback", ""), Item.class);

          final boolean sameFallback;
          final Long sFallbackId;

          if (oldFallback == null) {
            Dlog.i(TAG, "onDownloadFallback", "Previous fallback hasn't been stored");

            sameFallback = false;
            sFallbackId = null;
          } else {
            // comparing file name with the previously stored fallback
            final Media sMedia = oldFallback.getMedia();
            final String sFallback = Uri.parse(sMedia.getContent()).getLastPathSegment();

            if (sFallback == null || StringUtils.isBlank(sFallback)) {
              Dlog.e(TAG, "onDownloadFallback", "Unable to obtain previous fallback's file name");
              setDefaultRequestOptions();
              return;
            }

            sMedia.setFile(new File(path, sFallback));

            // The same fallback means the same file name, whatever the host or query.
            sameFallback = fileName.equals(sFallback);
            sFallbackId = sMedia.getDownloadId();
          }

          // the same fallback that is already downloaded needs nothing more
          if (sameFallback && fileUtils.isDownloadedItem(this, oldFallback)) {
            Dlog.i(TAG, "onDownloadFallback", "Current fallback has already been stored: " + url);

            return;
          }

          // Looking through unfinished downloads of the DownloadManager
          try(final Cursor cursor = mDownloadManager.query(active)) {
            while (cursor.moveToNext()) {
              final long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
              final String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

              if (ixvalin.equals(description)) {
                // sameFallback is true only when a previous fallback was read, so sFallbackId is never
                // null when it is compared with the download id.
                if (sameFallback && downloadId == sFallbackId) {
                  Dlog.i(TAG, "onDownloadFallback", "Unfinished fallback download\nID: " + downloadId);

                  return;
                } else {
                  Dlog.i(TAG, "onDownloadFallback", "Removing unfinished fallback download\nID: " + downloadId);

                  mDownloadManager.remove(downloadId);
                  break;
                }
              }
            }
          }

          // actualize it through download manager
          Dlog.i(TAG, "onDownloadFallback", "Actualizing outdated fallback");

          // The folder is emptied before the new download, so only one fallback file exists.
          fileUtils.onDeleteStorageFiles(path);

          try {
            final long downloadId = mDownloadManager.enqueue(
                new DownloadManager.Request(uri).setTitle(getString(R.string.ixvalin_download_fallback, fileName))
                    .setDescription(ixvalin).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, ixvalin, fileName));

            media.setDownloadId(downloadId);

            Dlog.i(TAG, "onDownloadFallback", "Starting download " + downloadId + ": " + uri);
          } catch (final RuntimeException error) {
            Dlog.e(TAG, "onDownloadFallback", "Unable to start download: " + uri, error);
          }

          // saving new fallback item to preferences of application
          final String json = gson.toJson(fallback, Item.class);

          Dlog.i(TAG, "onDownloadFallback", "Saving fallback item: " + json);

          Utils.setPreference(context, "ixvalin_fallback", json);
        }
      }
    }
  }


  /**
   * Provides reset of downloads
   */
  private synchronized void onResetDownloads(final @NonNull LongSparseArray<Download> downloads) {
    Dlog.i(TAG, "onResetDownloads", "Resetting unresponsive downloads");

    // Works on the stored scenario so the new download ids are saved with it.
    final Scenario scenario = gson.fromJson(Utils.getPreference(context, "ixvalin_schedule", ""), Scenario.class);

    if (scenario == null) {
      Dlog.e(TAG, "onResetDownloads", "Unable to obtain current scenario");
    } else {
      boolean modded = false;

      for (final Event parent : scenario.getAreas()) {
        if (AreaType.isBaseAreaType(parent.getArea())) {
          for (final Item child : parent.getPlaylist().getMedias()) {
            // Only downloadable media are considered; each whose id is in the given list and that
            // DownloadManager actually removed is restarted.
            if (MediaType.isDownloadableMediaType(child)) {
              final Media media = child.getMedia();
              final long downloadId = media.getDownloadId();
              final Download download = downloads.get(downloadId); // looking for the download among the given ones

              // canceling the listed download
              if(download != null && mDownloadManager.remove(downloadId) != 0) {
                Dlog.i(TAG, "onResetDownloads", "Download " + downloadId + " has just been canceled");

                mCurrentDownloads.remove(downloadId);
                // Id 0 marks no download until the new enqueue succeeds.
                media.setDownloadId(0L);

                // The partial file of the cancelled download is deleted before downloading again.
                fileUtils.onDeleteFile(download);

                final String rawUri = media.getContent();
                final Uri uri = Uri.parse(rawUri);
                final String fileName = uri.getLastPathSegment();

                // scheduling new download and keeping its data for tracking
                try {
                  final long id = mDownloadManager.enqueue(
                      new DownloadManager.Request(uri)
                          .setTitle(getString(R.string.ixvalin_download_media, fileName))
                          .setDescription(child.getChanel())
                          .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                          .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName));

                  media.setDownloadId(id);

                  mCurrentDownloads.put(id, media);
                  Dlog.i(TAG, "onResetDownloads", "Starting download " + id + ": " + uri);
                } catch (final RuntimeException error) {
                  Dlog.e(TAG, "onResetDownloads", "Unable to start download: " + rawUri, error);
                }

                modded = true;
              }
            }
          }
        }
      }

      // storing modified scenario to preferences
      if (modded) {
        final String json = gson.toJson(scenario, Scenario.class);

        Utils.setPreference(context, "ixvalin_schedule", json);
      }
    }
  }

  /**
   * Handling delta time from scenario json
   */
  private void onHandleTimeDelta(final @NonNull Scenario scenario) {
    final Date serverTime = scenario.getTime();

    if (serverTime == null) {
      return;
    }

    final Date local = new Date();

    Dlog.i(TAG, "onHandleTimeDelta", "Local time: " + local);

    // Positive when the server is ahead: a server time of 12:00:05 against a local 12:00:00 gives
    // 5000 ms.
    final long delta = serverTime.getTime() - local.getTime();

    // obtaining delta between server time
    // and local device time
    Dlog.i(TAG, "onHandleTimeDelta", "Time delta: " + delta);

    // Stored on the scenario, where onEvaluateScenario, onPreparePlaylists and the alarm code read
    // it.
    scenario.setDelta(delta);

    //save time offset (difference between internal device time and server time) to preferences
    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ixvalin_time_delta", delta).apply();
  }

  private void onHandleScenarioAlarms() {
    // Gson returns null for the empty string, and the overload then only logs.
    final Scenario scenario = gson.fromJson(
        Utils.getPreference(context, "ixvalin_schedule", ""),
        Scenario.class);

    onHandleScenarioAlarms(scenario);
  }

  /**
   * Replaces all scenario alarms: cancels every id saved in ixvalin_alarms, sets alarms for each
   * event's coming period edges and saves the new id set.
   */
  private synchronized void onHandleScenarioAlarms(final Scenario scenario) {
    if (mAlarmManager == null || scenario == null) {
      Dlog.e(TAG, "onHandleScenarioAlarms", "Unable to handle scenario alarms");
    }
    else {
      final Intent intent = new Intent(context, AlarmReceiver.class)
          .setAction("ixvalin.online.intent.action.SCHEDULE");
      for (final String ID : Utils.getStringSetPreference(context, "ixvalin_alarms", new HashSet<>())) {
        Dlog.i(TAG, "onHandleScenarioAlarms", "Canceling scenario alarm: " + ID);

        // Cancelling needs an equal PendingIntent: same request code, receiver and action.
        mAlarmManager.cancel(PendingIntent.getBroadcast(
            context,
            Integer.parseInt(ID),
            intent,
            PendingIntent.FLAG_IMMUTABLE));
      }

      final long delta = scenario.getDelta();
      final HashSet<String> IDs = new HashSet<>();

      for (final Event event : scenario.getAreas()) {
        final Schedule schedule = event.getSchedule();

        Set<Period> periods = schedule.getPeriods();

        Dlog.i(TAG, "onHandleScenarioAlarms", "Setting scenario alarms: " + periods);

        // An event without explicit periods uses its schedule's own start and end as one period.
        if (periods.isEmpty()) {
          periods = Collections.singleton(schedule.toPeriod());
        }

        onHandleEventAlarms(delta, IDs, periods);
      }

      Dlog.i(TAG, "onHandleScenarioAlarms", "Saving scenario alarms set: " + IDs);

      Utils.setPreference(context, "ixvalin_alarms", IDs);
    }
  }

  private void onHandleEventAlarms(final long delta, final @NonNull Set<String> IDs, final @NonNull Set<Period> periods) {
    // The first loop only logs the next period wholly in the future; the second sets the alarms.
    int i = 0;

    for (final Period period : periods) {
      final Date now = new Date();
      final Date start = period.getStart();
      final Date end = period.getEnd();

      if (!ObjectUtils.allNotNull(start, end)) {
        continue;
      }

      // Periods are in server time; subtracting the delta gives device time. Example: a start of
      // 10:00:05 in server time with a delta of 5000 ms fires at 10:00:00 local.
      final Date edge1 = new Date(start.getTime() - delta);
      final Date edge2 = new Date(end.getTime() - delta);

      // logging the next period that is still ahead
      if (edge1.before(now) || edge2.before(now)) {
        continue;
      }

      Dlog.i(TAG, "onHandleEventAlarm", "Next period from " + edge1 + " to " + edge2);

      break;
    }

    for (final Period period : periods) {
      final Date now = new Date();
      final Date start = period.getStart();
      final Date end = period.getEnd();

      if (!ObjectUtils.allNotNull(start, end)) {
        continue;
      }

      final Date edge1 = new Date(start.getTime() - delta);
      final Date edge2 = new Date(end.getTime() - delta);

      // A period already over is skipped, one in progress gets only its end alarm, and a future
      // one gets both.
      if (edge2.before(now)) {
        continue;
      }

      if (edge1.after(now)) {
        onHandleEventAlarm(IDs, edge1);
      }

      onHandleEventAlarm(IDs, edge2);

      // Counts periods, not alarms, for this event.
      if (++i == Constants.EVENT_PERIODS_ALARM_LIMIT) {
        // alarms are set for at most two periods
        Dlog.w(TAG, "onHandleEventAlarms", "Event periods alarm limit has been reached");
        break;
      }
    }
  }

  private void onHandleEventAlarm(final @NonNull Set<String> IDs, final @NonNull Date date) {
    // Date.hashCode gives the request code, so the same instant always maps to the same alarm id.
    final int ID = date.hashCode();

    // Once SCENARIO_ALARMS_LIMIT ids exist, later edges get no alarm; an edge already in the set
    // is not set twice.
    if (IDs.size() < Constants.SCENARIO_ALARMS_LIMIT) {
      if (IDs.add(String.valueOf(ID))) {
        final Intent intent = new Intent(context, AlarmReceiver.class)
            .setAction("ixvalin.online.intent.action.SCHEDULE");

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            ID,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

       // Without exact-alarm permission the id stays in the set, so it is cancelled next time, but
       // no alarm is set.
       if (!KotlinUtils.isAlarmPermissionGranted(this)) {
             Dlog.w(TAG, "onHandleEventAlarm", "Can't schedule event alarm - permission to set exact alarms is not granted");
         return;
       }

        try {
          mAlarmManager.setExactAndAllowWhileIdle(
              AlarmManager.RTC_WAKEUP,
              date.getTime(),
              pendingIntent);

          Dlog.i(TAG, "onHandleEventAlarm", "Setting event alarm " + ID + " at " + date);

        } catch (SecurityException e) {
          Dlog.e(TAG, "onHandleEventAlarm", "Unable to set event alarm. Error:  " + e.getMessage());
        }

      }
    }
  }

  private void onShowToast(final int message, final int duration) {
    onShowToast(getString(message), duration);
  }

  private void onShowToast(final @NonNull String message, final int duration) {
    Dlog.i(TAG, "onShowToast", "Show toast message: " + message);

    // Posted to the UI thread, since socket and scheduler threads call this.
    runOnUiThread(() -> Toast.makeText(context, message, duration).show());
  }

  private void onShowAlertDialog(final int title, final int message,
                                 final @Nullable DialogInterface.OnClickListener positive) {
    onShowAlertDialog(
        getString(title),
        getString(message),
        positive);
  }

  private void onShowAlertDialog(final @NonNull String title, final @NonNull String message,
                                 final @Nullable DialogInterface.OnClickListener positive) {
    // While one dialog is showing, a new request is only logged.
    if (mAlertDialog != null && mAlertDialog.isShowing()) {
      Dlog.i(TAG, "onShowAlertDialog", "Alert dialog is already showing");
    } else {
      Dlog.i(TAG, "onShowAlertDialog", "Title: " + title + ";\nMessage " + message);

      runOnUiThread(() -> {
        mAlertDialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ixvalin_ok, positive)
            .create();

        // Not cancelable, so only the OK button closes it.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
      });
    }
  }

  private void onShowLoginForm() {
    // A form already on screen is left as it is.
    if (Utils.isViewShown(mLoginForm)) {
      Dlog.i(TAG, "onShowLoginForm", "Login form has been showing");
    } else {
      Dlog.i(TAG, "onShowLoginForm", "Login form to be shown");

      mLoginForm.setVisibility(View.VISIBLE);

      // Runs after the login form is visible and before the ixvalin is cleaned and hidden.
      onCheckPreconditions();

      if (Utils.isViewShown(mIxvalinLayout)) {
        onCleanIxvalin();

        // Downloads tracked for the ixvalin are forgotten when returning to login.
        mCurrentDownloads.clear();
        mIxvalinLayout.setVisibility(View.GONE);
      }

      // Brings the activity to the front when it is hidden, so login is visible.
      onBringBack();
    }
  }

  private void onShowWebPage(final @NonNull Item item) {
    Dlog.i(TAG, "onShowWebPage", "Web page to be shown");

    // Marks the visual loop started, then removes the old image, page and video before the new
    // page is built.
    isVisualStarted.set(true);

    onClearImage();
    onDestroyWebPage();
    onStopVisualPlayer(false);
    onCreateWebPage(item);
  }

  private void onShowIxvalin() { // Display ixvalin
    isContinueIxvalin.set(false);

    // A logged-out device gets the login form instead.
    if (Utils.isLoggedOut(context)) {
      onShowLoginForm();
    } else if (!isCleanedIxvalin.get()) {
      Dlog.w(TAG, "onShowIxvalin", "Ixvalin hasn't been cleared");
    } else {
      // Cleared before showing; only onCleanIxvalin allows the next show.
      isCleanedIxvalin.set(false);

      Dlog.i(TAG, "onShowIxvalin", "Ixvalin to be shown");

      onBringBack();

      // A pending volume permission stops the show here, and isCleanedIxvalin stays false until
      // the next clean.
      if (onCheckStreamVolume()) {
        return;
      }

      mLoginForm.setVisibility(View.GONE);
      mIxvalinLayout.setVisibility(View.VISIBLE);

      // The fallback options are set before the playlists, so the first fallback dispatch uses
      // them.
      setRequestOptions();

      onPreparePlaylists();
    }
  }

  /**
   * Returns true when the activity is hidden: the ixvalin is cleaned and marked to continue later.
   */
  private boolean onPostponeIxvalin() {
    if (isActivityVisible.get()) {
      return false;
    }

    Dlog.i(TAG, "onPostponeIxvalin", "...postponed");

    onCleanIxvalin();

    isContinueIxvalin.set(true);

    return true;
  }


  /**
   * Prepares playlists for visualization and audio
   */
  private void onPreparePlaylists() {
    Dlog.i(TAG, "onPreparePlaylists", "Preparing playlists");

    final String json = PreferenceManager
        .getDefaultSharedPreferences(context)
        .getString("ixvalin_schedule", "");

    // No stored scenario: the empty playlist runs the fallback loop, with status false.
    if (StringUtils.isBlank(json)) {
      Dlog.i(TAG, "onPreparePlaylists", "Unable to obtain stored scenario");

      onScheduleVisualPlaylist();
      onEmitPlaylistStatus(false);

      mainViewModel.setOverlay("");
    } else {
      final Scenario scenario = gson.fromJson(json, Scenario.class);
      final Showtime showtime = onEvaluateScenario(scenario);

      // Nothing current: the same fallback loop, but status true.
      if (showtime == null) {
        onScheduleVisualPlaylist();
        onEmitPlaylistStatus(true);
        mainViewModel.setOverlay("");
      } else {
        final Playlist playlist = showtime.getPlaylist();
        final Item[] items = playlist.getMedias();
        final File directory = fileUtils.getDownloadsDirectory(this);

        // looking for items with associated files
        // and obtaining system path
        for (final Item item : items) {
          final Media media = item.getMedia();
          final Uri uri = Uri.parse(media.getContent());
          final String mediaPath = uri.getPath();

          if (StringUtils.isBlank(mediaPath)) {
            Dlog.w(TAG, "onPreparePlaylists", "Unable to obtain media's download path");
          } else {
            final String fileName = uri.getLastPathSegment();

            if (StringUtils.isBlank(fileName)) {
              Dlog.e(TAG, "onPreparePlaylists", "Unable to obtain file name");
            } else {
                  try {
                      // The file name alone, as the download was saved: a path of "/media/a.mp4"
                      // resolves to <downloads>/a.mp4.
                      final File itemFile = new File(directory, fileName);
                      Dlog.i(TAG, "onPreparePlaylists", "Setting file for actual item: " + fileName);
                      media.setFile(itemFile);
                  } catch (Exception e) {
                      Dlog.e(TAG, "onPreparePlaylists", "something wrong with file ");
                  }
            }
          }
        }

        int count = 0;
        long visual = 0;
        long audio = 0;

        // Calculate total duration for visual and audio playlists
        for (final Item item : items) {
          // Only items whose files are complete join a playlist; an HTML item becomes the
          // playlist's overlay and counts as ready.
          if (fileUtils.isDownloadedItem(this, item)) {
            if (Channel.isAudioChannel(item.getChanel())) {
              if (mAudioPlaylist.add(item)) {
                audio += Utils.getItemDuration(item);
              }
            } else {
              if (MediaType.isHtmlMediaType(item)) {
                final Overlay overlay = new Overlay(item.getMedia().getContent(), "", AreaType.OVERLAY.getName());

                // A later HTML item replaces an earlier one, so the last HTML item is the overlay.
                playlist.setOverlay(overlay);

                count += 1;
              } else {
                mVisualPlaylist.add(item);

                visual += Utils.getItemDuration(item);
              }
            }
          }
        }

        isAudioContent.set(Utils.isAudioEvent(showtime));

        // Set after the playlists are built, so play records name this playlist.
        mCurrentPlaylistId = playlist.getId();

        // sorting playlists
        Collections.sort(mVisualPlaylist, null);
        Collections.sort(mAudioPlaylist, null);

        // period of the current showtime
        final Period period = showtime.getPeriod();

        // playlist is ready when every item has been taken into a playlist
        final boolean ready = items.length == mVisualPlaylist.size() + mAudioPlaylist.size() + count;
        // Sync needs every item ready and the scenario's sync flag; otherwise the loops run in
        // sequence. Example: 5 items of which 3 visual, 1 audio and 1 HTML are ready; with one
        // file still downloading the sum is 4 and nothing syncs.
        final boolean sync = ready && BooleanUtils.toBoolean(scenario.getSync());
        // The cycle is anchored at the period start only when ready; with 0, cycles align to the
        // epoch in server time.
        final long start = ready && period != null ?
            period.getStart().getTime() : 0L;
        final long delta = scenario.getDelta();

        // falling back to default durations
        if (visual == 0) {
          // A total of 0 falls back to the default length, so the modulo in scheduling never
          // divides by zero.
          visual = Utils.getItemDuration(null);
        }
        if (audio == 0) {
          audio = Utils.getItemDuration(null);
        }
        if (isAudioContent.get()) {
          // muting the visual player while audio content plays
          mVisualPlayer.setVolume(0f);
        }

        // Schedule playlists playing
        onScheduleVisualPlaylist(sync, delta, start, visual);
        onScheduleAudioPlaylist(sync, delta, start, audio);

        // Schedule ticker and overlaying
        onCheckTicker(playlist);
        onCheckOverlay(playlist);
        // Emit whether all items are ready
        onEmitPlaylistStatus(ready);
      }
    }
  }


//***********************************************************************************************************

    /**
     * Метод оценивания текущего сценария
     *
     * @param scenario Сценарий, переданный из плеера
     * @return Показ
     */
    private Showtime onEvaluateScenario(final Scenario scenario) {

        Dlog.i(TAG, "EvaluateScenario", "Evaluating scenario");

        // Picks the playlist for now: a lone unscheduled area always wins; otherwise a base event
        // that includes now, with its matching period; a lone non-repeating area spanning more
        // than a year also counts; otherwise null.
        Event[] areas = scenario.getAreas();

        // A lone area with no start plays regardless of time, with no period.
        if (areas.length == 1 && areas[0].getSchedule().getStart() == null)
            return new Showtime(areas[0].getPlaylist(), null);

        // Periods are in the server's time: the device's clock plus the scenario's delta.
        Date now    = new Date(System.currentTimeMillis() + scenario.getDelta());
        Set<Event> events = new HashSet<>();

        // Base-area events that include now are gathered; each is logged once.
        for (Event a: areas)
            if (AreaType.isBaseAreaType(a.getArea()) && a.getSchedule().includes(now))
                if (events.add(a))
                    Dlog.i(TAG, "EvaluateScenario", "Current event has been detected: " + a.getId());

        for (Event event: events) {
            Schedule schedule = event.getSchedule();
            Set<Period> periods = schedule.getPeriods();

            // An event with no periods plays over its whole schedule.
            if (periods.isEmpty())
                return new Showtime(event.getPlaylist(), schedule.toPeriod());

            for (Period period: periods)
                if (period.includes(now))
                    return new Showtime(event.getPlaylist(), period);
        }

        if (areas.length == 1) {
            Schedule schedule = areas[0].getSchedule();
            Dlog.i(TAG, "EvaluateScenario", "Schedule repetition: " + schedule.getRepetition());

            if (schedule.getRepetition() == null) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                start.setTime(schedule.getStart());
                end.setTime(schedule.getEnd());

                // roll moves the start one year later without changing the other fields; if that
                // is still before the end, the schedule spans over a year and is treated as always
                // on.
                start.roll(Calendar.YEAR, true);

                if (start.before(end)) {
                    Dlog.i(TAG, "EvaluateScenario", "Start before end is TRUE");
                    Dlog.i(TAG, "EvaluateScenario",
                            "Current constant event has been detected: " + areas[0].getId());

                    return new Showtime(areas[0].getPlaylist(), schedule.toPeriod());
                }
            }
        }

        Dlog.i(TAG, "EvaluateScenario", "Unable to obtain any passed or current event");

        return null;
    }


    //***********************************************************************************************************

    /**
     * Метод планирования визуального таймлайна
     */
    private void onScheduleVisualPlaylist() { onScheduleVisualPlaylist(false, 0, 0, Utils.getItemDuration(null)); }


    /**
     * Метод планирования визуального таймлайна
     *
     * @param isSync        Включение режима синхронизации
     * @param timeDelta     Временная дельта между клиентом и сервером
     * @param timeOffset    Временное смещение цикла
     * @param duration      Длительность цикла
     */
    private void onScheduleVisualPlaylist(final boolean isSync,
                                    final long timeDelta, final long timeOffset, long duration) {

        Dlog.i(TAG, "ScheduleVisualPlaylist", "Scheduling visual playlist");

        // Tasks from the previous schedule stop before new ones start.
        onShutdownVisualScheduler();

        isRestartVisual.set(false);
        isVisualStarted.set(false);


        // Records whether the playlist is web content; offline this also marks a web refresh for
        // the next scenario pass.
        boolean isWebPlaylist = Utils.isWebPlaylist(mVisualPlaylist);
        Utils.setPreference(context, "ixvalin_web_playlist", isWebPlaylist);

        if (!Utils.hasInternetConnection(context)) {
            Utils.setPreference(context,
                    "ixvalin_refresh_web", isWebPlaylist);
        }

        Dlog.i(TAG, "ScheduleVisualPlaylist",
                "Visual playlist (without streams): " + mVisualPlaylist.size() + " items for " + duration + " ms");

        // An empty playlist runs the fallback loop instead.
        if (mVisualPlaylist.isEmpty()) {
            mIxvalinHandler.post(mFallbackTask);
            return;
        }

        // A cycle length of zero or less schedules nothing.
        if (duration <= 0)
            return;

        // Position inside the current cycle, in server time, counted from the period start.
        // Example: a 30 000 ms cycle with now + delta − start = 95 000 gives 5 000, i.e. 5 s into
        // the fourth cycle.
        long timeout = (System.currentTimeMillis() + timeDelta - timeOffset) % duration;
        Dlog.i(TAG, "ScheduleVisualPlaylist", "Current visual cycle's reminder: " + timeout);

        // A remainder of exactly 0 falls back to sequential mode.
        isVisualSynced.set(isSync && timeout > 0);

        if (isVisualSynced.get()) {

            Dlog.i(TAG, "ScheduleVisualPlaylist", "Visual playlist to be synchronized");
            Dlog.i(TAG, "ScheduleVisualPlaylist", "Duration: mVisualPlaylist size: " + mVisualPlaylist.size());

            // маркер нашего текущего кадра
            int target      = -1;
            // текущая итоговая задержка
            long delay      = 0;
            // Прошлый суммарный фрагмент кадров в цикле
            long fraction   = 0;

            for (int i = 0; i < mVisualPlaylist.size(); i++) {

                Item item = mVisualPlaylist.get(i);

                Dlog.i(TAG, "ScheduleVisualPlaylist", "Get duration of the item " + item.getMedia().getName() + ": " + Utils.getItemDuration(item));


                // fraction is where item i ends within the cycle; the first item ending after the
                // position is shown at once, and delay is its time left. Example: three 10 000 ms
                // items at position 15 000: the second item shows, with 5 000 ms left.
                fraction += Utils.getItemDuration(item);
                Dlog.i(TAG, "ScheduleVisualPlaylist", "Current visual cycle's fraction: " + fraction);


                if (timeout < fraction) {
                    target = i; delay = fraction - timeout;
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Presync target visual item: " + target);
                    onDispatchItem(item);
                    break;
                }
            }

            // One thread per item.
            if (mVisualScheduler == null)
                mVisualScheduler = Executors.newScheduledThreadPool(mVisualPlaylist.size());

            // Планирование остальных элементов по кругу, начиная со следующего за текущим
            for (int i = target + 1; i < mVisualPlaylist.size() + (target + 1); i++) {
                // j wraps around: with 3 items and target 1, j runs 2, 0, 1.
                final int j = (i < mVisualPlaylist.size()) ? i : i - mVisualPlaylist.size();
                final Item item = mVisualPlaylist.get(j);
                Runnable r = () -> {
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Executing visual task: " + j);
                    // Item 0 marks a cycle boundary, where a pending visual restart is applied.
                    if (j == 0 && isRestartVisual.get())
                        mDelayHandler.post(mRestartIxvalin);
                    else {
                        // A single-item playlist is not dispatched again once it has started; the
                        // ENDED handler loops it instead.
                        if (mVisualPlaylist.size() > 1 || !isVisualStarted.get())
                            mIxvalinHandler.post(() -> onDispatchItem(item));
                    }
                };
                try {
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Scheduling visual task " + j + " w/ delay: " + delay);
                    // Each item repeats every full cycle at its own offset. In the example: item 2
                    // at 5 000, item 0 at 15 000, item 1 at 25 000, each then every 30 000 ms.
                    mVisualScheduler.scheduleAtFixedRate(r, delay, duration, TimeUnit.MILLISECONDS);
                    delay += Utils.getItemDuration(item);
                }
                catch (RuntimeException ex) {
                    Dlog.e(TAG, "ScheduleVisualPlaylist", "Unable to schedule visual task", ex);
                }
            }
        }
        else {
            Dlog.i(TAG, "ScheduleVisualPlaylist", "Starting async visual playlist");
            // Sequential mode chains items through onDispatchAsyncVisualItem instead.
            onDispatchAsyncVisualItem();
        }
    }

    /**
     * Метод планирования аудио таймлайна
     *
     * @param isSync        Включение режима синхронизации
     * @param timeDelta     Временная дельта между клиентом и сервером
     * @param timeOffset    Временное смещение цикла
     * @param duration      Длительность цикла
     */
    private void onScheduleAudioPlaylist(final boolean isSync,
                                   final long timeDelta, final long timeOffset, final long duration) {

        Dlog.i(TAG, "onScheduleAudioPlaylist", "Scheduling audio playlist");

        onShutdownAudioScheduler();

        isRestartAudio.set(false);
        isAudioStarted.set(false);


        int count = mAudioPlaylist.size();
        Dlog.i(TAG, "onScheduleAudioPlaylist", "Audio playlist: " + count + " items for " + duration + " ms");

        if (count == 0) return;

        // duration must not be 0; onPreparePlaylists substitutes the default for a total of 0.
        long timeout = (System.currentTimeMillis() + timeDelta - timeOffset) % duration;
        Dlog.i(TAG, "onScheduleAudioPlaylist", "Current audio cycle's remainder: " + timeout);

        isAudioSynced.set(isSync && timeout > 0);

        if (isAudioSynced.get()) {
            // маркер нашего текущего кадра
            int target = -1;
            // текущая итоговая задержка
            long delay = 0;
            // Прошлый суммарный фрагмент кадров в цикле
            long fraction = 0;
            Dlog.i(TAG, "onScheduleAudioPlaylist", "Audio playlist to be synchronized");


            for (int i = 0; i < count; i++) {

                Item item = mAudioPlaylist.get(i);


                fraction += Utils.getItemDuration(item);
                Dlog.i(TAG, "onScheduleAudioPlaylist", "Current audio cycle's fraction: " + fraction);

                if (timeout < fraction) {
                    target = i;
                    delay = fraction - timeout;
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Presync target audio item: " + target);
                    onDispatchItem(item);
                    break;
                }
            }

            // A new pool each time; the old one was shut down at the top.
            mAudioScheduler = Executors.newScheduledThreadPool(count);
            for (int i = target + 1; i < count + (target + 1); i++) {
                final int j = (i < count) ? i : i - count;
                final Item item = mAudioPlaylist.get(j);
                Runnable r = () -> {
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Executing audio task: " + j);
                    if (j == 0 && isRestartAudio.get())
                        mDelayHandler.post(mRestartIxvalin);
                    else {
                        // Same rule as the visual tasks: a single item is not dispatched again
                        // once started.
                        if (count > 1 || !isAudioStarted.get())
                            mIxvalinHandler.post(() -> onDispatchItem(item));
                    }
                };
                try {
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Scheduling audio task " + j + " w/ delay: " + delay);
                    mAudioScheduler.scheduleAtFixedRate(r, delay, duration, TimeUnit.MILLISECONDS);
                    delay += Utils.getItemDuration(item);
                }
                catch (RuntimeException ex) {
                    Dlog.e(TAG, "onScheduleAudioPlaylist", "Unable to schedule audio task", ex);
                }
            }
        }
        else {
            Dlog.i(TAG, "onScheduleAudioPlaylist", "Starting async audio playlist");
            onDispatchAsyncAudioItem();
        }
    }


    //***********************************************************************************************************

    /**
     * Метод отображения текущего элемента плейлиста
     *
     * @param item Медия элемент
     */
    private void onDispatchItem(final Item item) {

        Dlog.i(TAG, "onDispatchItem", "Dispatching current item");

        // Used by the sync path; unlike the async path it sends AUDIO items to the audio player
        // and does not schedule the next item.
        MediaType mediaType = MediaType.getMediaType(item);
        if (mediaType == MediaType.VIDEO)
            onPrepareLocal(item);
        else if (mediaType == MediaType.STREAM)
            onPrepareStream(item);
        else if(mediaType == MediaType.AUDIO)
            onPrepareAudio(item);
        else if(mediaType == MediaType.WEB_PAGE)
            onShowWebPage(item);
        else
            onPrepareImage(item);
    }

    /**
     * Метод отображения заглушки таймлайна
     */
    private void onDispatchFallback() {

        Dlog.i(TAG, "onDispatchFallback", "Dispatching fallback");

        // A null item loads a null model, so Glide shows the fallback set in mRequestOptions.
        onPrepareImage(null);
    }

    /**
     * Метод отображения списка медия элементов последовательным образом
     */
    private void onDispatchAsyncVisualItem() {

        // A pending restart is applied only when Utils.isPlaylistOnStart reports the loop at its
        // start, so a new file does not cut into a cycle.
        if (isRestartVisual.get() && Utils.isPlaylistOnStart(mVisualPlaylist))
            mDelayHandler.post(mRestartIxvalin);
        else {
            Dlog.i(TAG, "onDispatchAsyncVisualItem", "Dispatching async visual item");
            try {
                // Rotates the list: the head is taken and added back at the tail. An empty list
                // throws NoSuchElementException, caught below to start the fallback loop.
                Item item = mVisualPlaylist.remove(); mVisualPlaylist.add(item);

                if (item != null) hideFallbackVideo();

                MediaType mediaType = MediaType.getMediaType(item);
                if (mediaType == MediaType.VIDEO) {
                    onPrepareLocal(item);
                }
                else if (mediaType == MediaType.STREAM) {
                    onPrepareStream(item);
                }
                else if(mediaType == MediaType.WEB_PAGE)
                    onShowWebPage(item);
                else
                    onPrepareImage(item);

                // Static types advance after the item's duration; other types wait for their
                // player to end or fail.
                if (MediaType.isStaticMediaType(mediaType)){
                    mIxvalinHandler.postDelayed(mDispatchAsyncVisual, Utils.getItemDuration(item));
                }
            }
            catch (RuntimeException ex) {
                Dlog.e(TAG, "onDispatchAsyncVisualItem", "Unable to continue async visual playlist: " + ex.getMessage());
                mIxvalinHandler.post(mFallbackTask);
            }
        }
    }

    /**
     * Метод отображения списка медия элементов последовательным образом
     */
    private void onDispatchAsyncAudioItem() {

        if (isRestartAudio.get() && Utils.isPlaylistOnStart(mAudioPlaylist))
            mDelayHandler.post(mRestartIxvalin);
        else {
            Dlog.i(TAG, "onDispatchAsyncAudioItem", "Dispatching async audio item");
            try {
                // Same rotation as the visual loop; the next item follows the player's ENDED
                // event.
                Item item = mAudioPlaylist.remove(); mAudioPlaylist.add(item);

                onPrepareAudio(item);
            }
            catch (RuntimeException ex) {
                // An empty list ends the audio loop with only a log line.
                Dlog.e(TAG, "onDispatchAsyncAudioItem", "Unable to continue async audio playlist: " + ex.getMessage());
            }
        }
    }


    /**
     * Метод отображения и отправки информации об устройстве
     */
    private void onDispatchDeviceInfo() {
        // Refreshes the panel contents in place, then sends the info to the server.
        onPrepareDeviceInfoPanel(false);
        onEmitDeviceInfo();
    }

    /** Метод отображения тикера */
    private void onPrepareTicker(final Ticker ticker, final String tickerLocale) {

        Dlog.i(TAG, "onPrepareTicker", "Preparing ticker");

        mIxvalinTicker.init(this, ticker, tickerLocale);
        mIxvalinTicker.setVisibility(View.VISIBLE);
    }

    /** Метод отображения веб-страницы */
    private void onCreateWebPage(Item item){
        Dlog.i(TAG, "onCreateWebPage", "Creating web page");

        mIxvalinWebPage = new WebView(MainActivity.this);
        // Starts transparent and fades in over WEB_ANIM_TIME_MS.
        mIxvalinWebPage.setAlpha(0.0f);
        mIxvalinWebPage.setVisibility(View.VISIBLE);

        mIxvalinWebPage.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mIxvalinWebPage.getSettings();
        webSettings.setOffscreenPreRaster(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Media in the page may autoplay only when no separate audio content plays.
        webSettings.setMediaPlaybackRequiresUserGesture(isAudioContent.get());

        mIxvalinSubLayout.addView(mIxvalinWebPage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mIxvalinWebPage.loadUrl(item.getMedia().getContent());
        mIxvalinWebPage.animate().alpha(1.0f).setDuration(Constants.WEB_ANIM_TIME_MS).setListener(null);

        // A play record is added only while a playlist is active.
        if(!Objects.equals(mCurrentPlaylistId, 0L)){
            mainViewModel.addRecord(item.getMedia().getId(), mCurrentPlaylistId, Utils.getItemDuration(item));
        }

        onUpdateAuditInfo(item);
    }

    /** Метод отображения оверлея */
    private void onCreateOverlay(String data){
        // An identical overlay is left in place; otherwise the stored value is reset until the new
        // view is built.
        if(mainViewModel.isOverlaySame(data)) {
            Dlog.i(TAG, "onCreateOverlay", "Overlay has not been overridden");
            return;
        }
        mainViewModel.setOverlay("");

        // Matches data that is only an http or https URL once the widget tag is stripped.
        Pattern urlPattern = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_\\+.~#?&//=]*)");
        currentOverlayData = data;

        Dlog.i(TAG, "onCreateOverlay", "Creating overlay");

        mIxvalinOverlayWebView = new WebView(MainActivity.this);
        mIxvalinOverlayWebView.setAlpha(0.0f);
        mIxvalinOverlayWebView.setVisibility(View.VISIBLE);
        mIxvalinOverlayWebView.setBackgroundColor(Color.TRANSPARENT);

        mIxvalinOverlayWebView.setWebViewClient(mWebViewClient);
        mIxvalinOverlayWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mIxvalinOverlayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = mIxvalinOverlayWebView.getSettings();
        webSettings.setOffscreenPreRaster(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        isRedirected = true;
        // This replaces the mWebViewClient set above, so the overlay uses a default client.
        mIxvalinOverlayWebView.setWebViewClient(new WebViewClient());
        mIxvalinOverlayWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster()
            {
                // A 10 by 10 blank bitmap replaces WebView's default video poster.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });

        mIxvalinOverlayLayout.addView(mIxvalinOverlayWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Strips a widget tag wrapper, so a tag holding only a URL becomes that URL.
        String widgetUrl = data.replace("<widget url=\"", "").replace("\">", "").trim();

        Dlog.i(TAG, "onCreateOverlay", "onCreateOverlay -> URL: " + widgetUrl);

        // A bare URL loads as a page; anything else loads as inline HTML.
        if (urlPattern.matcher(widgetUrl).matches())
        {
            Dlog.i(TAG, "onCreateOverlay","onCreateOverlay -> Url is detected in data. Using loadUrl instead of loadData...");
            mIxvalinOverlayWebView.loadUrl(widgetUrl);
        }
        else
        {
            Dlog.i(TAG, "onCreateOverlay", "onCreateOverlay -> Load data: " + data);
            mIxvalinOverlayWebView.loadData(data, "text/html; charset=utf-8", "utf-8");
        }

        mIxvalinOverlayWebView.animate().alpha(1.0f).setDuration(Constants.OVERLAY_ANIM_TIME_MS).setListener(null);

        // Stored last, so onDestroyOverlay keeps this view while the value is non-empty.
        mainViewModel.setOverlay(data);
    }

    //***********************************************************************************************************

  private void onPrepareImage(final Item item) {
    Dlog.i(TAG, "onPrepareImage", "Preparing image");
    // Clearing isRestartFallback stops the fallback loop from redrawing until the fallback changes
    // again.
    isVisualStarted.set(true);
    isRestartFallback.set(false);
    onDestroyWebPage();
    mIxvalinImage.setVisibility(View.VISIBLE);

    // The current picture is the placeholder, so it stays until the new image is ready.
    Drawable drawable = mIxvalinImage.getDrawable();

    // Non-image items and null load a null model, which shows the fallback from mRequestOptions.
    Glide.with(context)
        .load(MediaType.isImageMediaType(item) ? item.getMedia().getFile() : null)
        .placeholder(drawable)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
            if (model == null) {
              Dlog.w(TAG, "onPrepareImage$onLoadFailed", "Default fallback is set, this is not an error");
              return false;
            }

            Dlog.e(TAG, "onPrepareImage$onLoadFailed", "Failed to load image", e);
            SentryErrorHandler.handleError(e, "Failed to load image" + e.getMessage(), SentryLevel.ERROR);
            return false;
          }

          @Override
          public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
            Dlog.i(TAG, "onPrepareImage$onResourceReady", "Image is shown");

            // Only once the image is ready are the video stopped and its surface hidden.
            onStopVisualPlayer(false);
            mIxvalinVideo.getVideoSurfaceView().setVisibility(View.GONE);
            if (item != null) {
              // Start of the showing in seconds; onClearImage reports it.
              startTimeShowImage = new Pair<Long,Long> (item.getMedia().getId(), System.currentTimeMillis() / 1000);
            } else {
              startTimeShowImage = new Pair<>(0L, 0L);
            }
            // Returning false lets Glide put the resource into the view.
            return false;
          }
        })
        .apply(mRequestOptions)
        .into(mIxvalinImage);
    if(item!=null){
      onUpdateAuditInfo(item);
    }
  }

  private void onPrepareLocal(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareLocal", "Preparing local video");

    mCurrentVideoId = item.getMedia().getId();
    Dlog.i(TAG, "onPrepareLocal", "Current Video ID: " + mCurrentVideoId);

    // A new attempt clears an earlier failure mark for this item.
    mFailedVideo.remove(mCurrentVideoId);
    onPrepareVideo(Uri.fromFile(item.getMedia().getFile()), item);
  }

  private void onPrepareStream(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareStream", "Preparing stream video");

    // Streams need internet; offline they are skipped with a toast.
    if (Utils.hasInternetConnection(context)) {
      mCurrentVideoId = item.getMedia().getId();
      onPrepareVideo(Uri.parse(item.getMedia().getContent()), item);
    } else {
      onShowToast("No internet connection, skipping stream " + item.getMedia().getName(), Toast.LENGTH_LONG);

      Dlog.w(TAG, "onPrepareStream", "No internet connection, skipping stream " + item.getMedia().getName());
    }
  }

  private void onPrepareVideo(final @NonNull Uri source, Item item) {
    // When onPostponeIxvalin returns true, nothing is prepared and isVisualStarted keeps its value.
    if (onPostponeIxvalin()) {
      return;
    }
    // Marks the visual loop started and removes any web page before the player is prepared.
    isVisualStarted.set(true);
    onDestroyWebPage();
    onPrepareVisualPlayer(source, item);
  }

  private void onPrepareAudio(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareAudio", "Preparing audio");
    // Marks the audio loop started and clears an earlier failure mark for this item.
    isAudioStarted.set(true);
    mCurrentAudioId = item.getMedia().getId();

    mFailedAudio.remove(mCurrentAudioId);
    onPrepareAudioPlayer(Uri.fromFile(item.getMedia().getFile()), item);
  }

  @SuppressLint("UnsafeOptInUsageError")
  private void onPrepareVisualPlayer(final @NonNull Uri source, Item item) {
    Dlog.i(TAG, "onPrepareVisualPlayer", "Preparing visual player");

    try {
      // Stopped before the source changes; a refused source is logged and prepare still runs.
      mVisualPlayer.stop();

      try {
      mVisualPlayer.setMediaSource(PlayerUtil.INSTANCE.getVisualMediaSource(source));
      }
      catch (IllegalStateException e) {
        Dlog.e(TAG, "onPrepareVisualPlayer", "Unable to set media source: " + e.getMessage());
      }

      // Playback starts by itself once ready, because play-when-ready was set at creation.
      mVisualPlayer.prepare();
      mCurrentVideoPath = source.getPath();

      onUpdateAuditInfo(item);
    } catch (RuntimeException e) {
      // A failure follows the same paths as the visual error listener, without the hidden-activity
      // case.
      Dlog.e(TAG, "onPrepareVisualPlayer", "Unable to prepare visual player: " + e.getMessage());

      mFailedVideo.add(mCurrentVideoId);

      if (isVisualSynced.get()) {
        onDispatchFallback();
      } else {
        if (mVisualPlaylist.size() == mFailedVideo.size() && !isRestartVisual.get()) {
          isVisualStarted.set(false);

          mIxvalinHandler.removeCallbacks(mDispatchAsyncVisual);
          mIxvalinHandler.post(mFallbackTask);
        } else {
          onDispatchAsyncVisualItem();
        }
      }
    }
  }

  @OptIn(markerClass = UnstableApi.class)
  private void onPrepareAudioPlayer(final @NonNull Uri source, Item item) {
    Dlog.i(TAG, "onPrepareAudioPlayer", "Preparing audio player");

    try {
      mAudioPlayer.setMediaSource(PlayerUtil.INSTANCE.getAudioMediaSource(source));

      mAudioPlayer.prepare();
      // A playlist id of 0 means no active playlist, as set by onCleanIxvalin. Play records are
      // added only when an id is set.
      if(!Objects.equals(mCurrentPlaylistId, 0L)){
        Log.e(TAG, "onPrepareAudioPlayer");
        mainViewModel.addRecord(item.getMedia().getId(), mCurrentPlaylistId, Utils.getItemDuration(item));
      }
      onUpdateAuditInfo(item);
    } catch (RuntimeException e) {
      Dlog.e(TAG, "onPrepareAudioPlayer", "Unable to prepare audio player: " + e.getMessage());

      mFailedAudio.add(mCurrentAudioId);

      // The next audio item is tried only in async mode while some item has not failed.
      if (!isAudioSynced.get() && mAudioPlaylist.size() > mFailedAudio.size()) {
        onDispatchAsyncAudioItem();
      }
    }
  }

  private void onPreparePreview(final @Nullable ScreenshotModel screenshotModel) {
    // Below Android 8 with video on screen, the frame is composed by hand; otherwise
    // ScreenshotUtils captures the screen and calls back with a bitmap or null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O //android 8
        && Utils.isViewShown(mIxvalinVideo)) {
      Dlog.i(TAG, "onPreparePreview", "Starting video frame retriever task");
      new VideoFrameRetrieverTask().execute();
      return;
    }

    ScreenshotUtils.onPreparePreview(this, mIxvalinHandler, bitmap -> {
      if (bitmap != null) {
        // With an upload model the bitmap goes to the view model for upload; without one it is
        // sent as a base64 preview event.
        if (screenshotModel != null) {
          onDeliverPreview(bitmap, screenshotModel);
        } else {
          onDeliverPreview(null, bitmap);
        }
      } else {
        onEmitPreview("");
      }
      return Unit.INSTANCE;
    });
  }

  private void onDeliverPreview(final @Nullable View source, final @NonNull Bitmap bitmap) {
    Dlog.i(TAG, "onDeliverPreview", "Delivering preview screenshot");

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    // JPEG at quality 90, Base64 with default line breaks, prefixed as a data URI.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
    onEmitPreview("data:image;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));

    // The bitmap is recycled after encoding and must not be used again.
    bitmap.recycle();
  }

  private class VideoFrameRetrieverTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void ...voids) {
      // The background task only hands the capture back to the UI thread, where it runs.
      onRetrieveVideoFrame();
      return null;
    }
  }
  @OptIn(markerClass = UnstableApi.class)
  private void onRetrieveVideoFrame() {
    Dlog.i(TAG, "onRetrieveVideoFrame", "Retrieving current video frame");

    runOnUiThread(() -> {
      Bitmap video = null;

      try {
        ExoPlayer exoPlayer = mVisualPlayer;
        if(exoPlayer != null && exoPlayer.isPlaying()){
          // The cast expects the player view to render into a TextureView, whose getBitmap copies
          // the current frame.
          TextureView videoSurfaceView = (TextureView) mIxvalinVideo.getVideoSurfaceView();
          if(videoSurfaceView != null) {
            video = videoSurfaceView.getBitmap();
          }

        }


        Point screenSize = Utils.getDisplayMetrics(MainActivity.this);
        // Layers are drawn in order: image, video frame in its on-screen rectangle, overlay, info
        // panel.
        Bitmap result = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        Rect videoCoordinates = null;
        Canvas canvas = new Canvas(result);

        if(mIxvalinVideo.getChildCount()>0){
          if(mIxvalinVideo.getChildAt(0) instanceof AspectRatioFrameLayout){
            videoCoordinates = new Rect();
            View videoView = mIxvalinVideo.getChildAt(0);
            videoCoordinates.left = videoView.getLeft();
            videoCoordinates.right = videoView.getRight();
            videoCoordinates.top = videoView.getTop();
            videoCoordinates.bottom = videoView.getBottom();
          }
        }
        if (Utils.isViewShown(mIxvalinImage)) {
          mIxvalinImage.draw(canvas);
        }

        if (videoCoordinates != null && video != null) {
          canvas.drawBitmap(video, null, videoCoordinates, new Paint());
        }

        if (Utils.isViewShown(mIxvalinOverlayWebView)) {
          mIxvalinOverlayWebView.draw(canvas);
        }

        if (Utils.isViewShown(mDeviceInfoPanel)) {
          mDeviceInfoPanel.draw(canvas);
        }

        onDeliverPreview(null,result);
      } catch (Exception e) {
        Dlog.e(TAG, "onRetrieveVideoFrame", "Unable to retrieve video frame: " + e.getMessage());

        onEmitPreview("");
      } finally {
        // The copied frame is recycled whether or not composing succeeded.
        if (video != null) {
          video.recycle();
        }
      }
    });
  }


  private void onPrepareDeviceInfoPanel(boolean renew) {
    // Only a visible panel is filled.
    if (!Utils.isViewShown(mDeviceInfoPanel)) {
      return;
    }

    Dlog.i(TAG, "onPrepareDeviceInfoPanel", "Preparing device info panel");

    // renew inflates the layout again for the current orientation, as after a configuration
    // change.
    if (renew) {
      mDeviceInfoPanel.removeAllViews();
      getLayoutInflater().inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
          ? R.layout.device_info_panel_p
          : R.layout.device_info_panel_l, mDeviceInfoPanel);
    }

    String input = Utils.getPreference(context, "ixvalin_input_id", "");
    ((TextView) findViewById(R.id.dip_device_id)).setText(input);

    Point displayMetrics = Utils.getDisplayMetrics(this);
    ((TextView) findViewById(R.id.device_info_screen_dimensions)).setText(getString(R.string.device_info_display_metrics, displayMetrics.x, displayMetrics.y));

    DeviceInfo device = mDeviceInfoModel.getInfo().getValue();

    // Without device info only the id and screen size are shown.
    if (device == null) {
      return;
    }

    ((TextView) findViewById(R.id.device_info_player_version)).setText(device.getApp_version_name());
    ((TextView) findViewById(R.id.device_info_device_model)).setText(device.getModel());
    ((TextView) findViewById(R.id.device_info_device_os)).setText(device.getOs());
    ((TextView) findViewById(R.id.device_info_os_version)).setText(device.getRelease());
    ((TextView) findViewById(R.id.device_info_storage_capacity)).setText(getString(R.string.device_info_capacity, ((device.getTotal_int_mem() + device.getTotal_sd_mem()) / Constants.GB)));
    ((TextView) findViewById(R.id.device_info_free_storage_space)).setText(getString(R.string.device_info_capacity, ((device.getAvail_int_mem() + device.getAvail_sd_mem()) / Constants.GB)));
    ((TextView) findViewById(R.id.device_info_mac_address)).setText(StringUtils.isNotBlank(device.getWlan_mac_address()) ? device.getWlan_mac_address() : device.getEthernet_mac_address());
    ((TextView) findViewById(R.id.device_info_ip_address)).setText(StringUtils.isNotBlank(device.getWifi_host_address()) ? device.getWifi_host_address() : StringUtils.isNotBlank(device.getIpv4_address()) ? device.getIpv4_address() : device.getIpv6_address());

    String startupDate = device.getSystemStartupDate();
    String systemTime = device.getSystemCurrentTime();

    if(startupDate != null) {
      String startupTime = DateTimeUtilsKt.formatDateTimeForDisplay(startupDate);
      ((TextView) findViewById(R.id.tv_device_info_startup_date)).setText(startupTime);
    }
    if (systemTime != null) {
      String systemTimeFormatted = DateTimeUtilsKt.formatDateTimeForDisplay(systemTime);
      ((TextView) findViewById(R.id.tv_device_info_system_time)).setText(systemTimeFormatted);
    }


    // Download rows are rebuilt from scratch each time.
    LinearLayout downloads = findViewById(R.id.device_info_panel_downloads_area);

    downloads.removeAllViews();

    for (Download download: device.getDownloads()) {
      downloads.addView(new DownloadItem(context, download));
    }
  }

  private void onHideInputWindow(View view) {
    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    } else {
      Dlog.e(TAG, "onHideInputWindow", "Unable to get input method manager");
    }
  }

  private void onBringBack() {
    // Does nothing while the activity is visible.
    if (isActivityVisible.get()) {
      return;
    }

    Dlog.i(TAG, "onBringBack", "Bringing " + TAG + " back");

    try {
      context.startActivity(
          Intent.makeMainActivity(component)
              .setAction("ixvalin.online.intent.action.LAUNCH")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      );
    } catch (ActivityNotFoundException e) {
      Dlog.e(TAG, "onBringBack", "Unable to start " + TAG + ": " + e.getMessage());
    }
  }

  private void onCleanIxvalin() {
    Dlog.i(TAG, "onCleanIxvalin", "Cleaning Ixvalin");

    // Tasks, schedulers and pending handler work stop first, so nothing dispatches again while the
    // lists and players are cleared.
    onCancelTasks();
    onShutdownVisualScheduler();
    onShutdownAudioScheduler();

    // This also removes the fallback loop, the RSS refresh and pending async dispatches.
    mIxvalinHandler.removeCallbacksAndMessages(null);
    mStreamOverlayRestartHandler.removeCallbacksAndMessages(null);

    mVisualPlaylist.clear();
    mAudioPlaylist.clear();

    mFailedVideo.clear();
    mFailedAudio.clear();
    currentOverlayData = null;

    // 0 turns off play reporting until onPreparePlaylists sets an id.
    mCurrentPlaylistId = 0L;

    onClearImage();
    onStopVisualPlayer(true);
    onStopAudioPlayer();
    onDestroyWebPage();
    onDestroyOverlay();
    onHideTicker();

    isAudioContent.set(false);

    // Ixvalin should continue later only when logged in and this activity is not visible.
    isContinueIxvalin.set(Utils.isLoggedIn(context) && !isActivityVisible.get());
    isCleanedIxvalin.set(true);
  }

  private void onClearImage() {
    Dlog.i(TAG, "onClearImage", "Clearing image");
    // Reports the showing that began when the image became ready, unless it was the fallback, with
    // id 0.
    if(!Objects.equals(mCurrentPlaylistId, 0L)) {
      if (startTimeShowImage != null && startTimeShowImage.first != 0) {
        long endTime = System.currentTimeMillis() / 1000;
        mainViewModel.addRecordToReport(startTimeShowImage.first, mCurrentPlaylistId, startTimeShowImage.second , endTime);
      }
    }

    mIxvalinImage.setVisibility(View.GONE);
    // Clearing releases the image from Glide and cancels any load still running.
    Glide.with(context)
        .clear(mIxvalinImage);
    startTimeShowImage=null;
  }

  @OptIn(markerClass = UnstableApi.class)
  private void onStopVisualPlayer(boolean reset) {
    Dlog.i(TAG, "Stopping visual player", "Stopping visual player");
    mCurrentVideoPath = null;

    mVisualPlayer.stop();

    // reset restores full volume, undoing a mute set for audio content.
    if (reset) {
      mVisualPlayer.setVolume(1.0f);
    }
    mIxvalinVideo.setVisibility(View.GONE);
  }

    private class RssTickerTask implements Runnable {

        private final String TAG = RssTickerTask.class.getSimpleName();
        private final Ticker ticker;

        private RssTickerTask(final Ticker ticker) {
            this.ticker = ticker;
        }

        @Override
        public void run() {
            Dlog.i(TAG, "RssTickerTask$run", "Executing RSS ticker task");
            // Offline or with a parse in flight, it uses the stored feed text, but only when the
            // ticker is not already showing.
            if (!Utils.hasInternetConnection(context) ||
                    (mRssFeedParseTask != null &&
                            mRssFeedParseTask.getStatus() == AsyncTask.Status.RUNNING)) {
                if (!Utils.isViewShown(mIxvalinTicker)) {
                    String content = ticker.getStripe().getContent();
                    String rss = Utils.getPreference(context, content, "");
                    if (StringUtils.isBlank(rss)) {
                        Dlog.i(TAG, "RssTickerTask$run", "Unable to obtain prestored RSS feed: " + content);
                    } else {
                        onPrepareTicker(ticker, rss);
                    }
                } else {
                    Dlog.i(TAG, "RssTickerTask$run", "RSS ticker has already been set");
                }
            } else {
                // Otherwise a fresh parse runs in the background and updates the ticker when done.
                mRssFeedParseTask = new RssFeedParseTask(ticker).execute();
            }
            // Reschedules itself with a 15-minute minimum: a refresh of 60_000 ms still waits
            // 900_000 ms, and 1_800_000 ms is used as is. Only this repost keeps the ticker cycle
            // alive, also while no feed could be had.
            mIxvalinHandler.postDelayed(this, Math.max(ticker.getRefresh(), 900_000L)); /*15-mins*/
        }
    }

    private class RssFeedParseTask extends AsyncTask<Void, Void, String> {

        private final String TAG = RssFeedParseTask.class.getSimpleName();
        private final Ticker ticker;

        private RssFeedParseTask(final Ticker ticker) {
            this.ticker = ticker;
        }

        @Override
        protected String doInBackground(final Void... voids) {
            try {
                Dlog.i(TAG, "RssFeedParseTask$doInBackground", "Executing RSS feed parse task");
                String content = ticker.getStripe().getContent();
                String rss = RssFeedParser.parseRss(content);
                // Nothing to update when parsing yields nothing, or when the ticker already shows
                // the same stored text.
                if (StringUtils.isBlank(rss) ||
                        (Utils.isViewShown(mIxvalinTicker) &&
                                rss.equals(Utils.getPreference(context, content, "")))) {
                    return null;
                }
                // The new text is stored under the feed address for offline use.
                Utils.setPreference(context, content, rss);
                return rss;
            } catch (Exception e) {
                Dlog.e(TAG, "RssFeedParseTask$doInBackground", "Unable to parse RSS feed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String rss) {
            if (StringUtils.isBlank(rss)) {
                Dlog.i(TAG, "RssFeedParseTask$onPostExecute", "RSS feed not to be updated");
                return;
            }
            // Runs on the UI thread, where the ticker view is updated.
            onPrepareTicker(ticker, rss);
        }
    }

    private class FallbackScaleTask extends AsyncTask<Void, Void, Drawable> {

        private final Item item;

        private FallbackScaleTask(final Item item) {
            this.item = item;
        }

        @Override
        protected Drawable doInBackground(final Void... voids) {
            Dlog.i(TAG, "FallbackScaleTask$doInBackground", "Executing fallback scale task");
            // Scaling runs off the UI thread.
            return Utils.getScaledFallback(MainActivity.this, item);
        }

        @Override
        protected void onPostExecute(final Drawable drawable) {
            if (drawable == null) {
                return;
            }
            Media media = item.getMedia();
            if (media == null) {
                return;
            }
            mIxvalinFallback.clear();
            // The cache holds only this fallback.
            mIxvalinFallback.put(media.getFile().getAbsolutePath(), drawable);
            mRequestOptions = RequestOptions.errorOf(drawable);
            // Makes the fallback loop redraw with the new drawable.
            isRestartFallback.set(true);
        }
    }

    private void onPauseVisualPlayer(final boolean hard) {
        mVisualPlayer.pause();
        // hard also restores full volume.
        if (hard) {
            mVisualPlayer.setVolume(1f);
        }
        mIxvalinVideo.onPause();
    }

    private void onStopAudioPlayer() {
        Dlog.i(TAG, "Stopping audio player", "Stopping audio player");
        mAudioPlayer.stop();
    }

    private void onStopDownloadsMonitor() {
        Dlog.i(TAG, "Stopping downloads monitor", "Stopping downloads monitor");
        onShutdownDownloadsMonitorScheduler();
        // The panel is hidden once the monitor has stopped.
        mDownloadsMonitor.setVisibility(View.GONE);
    }

    private void onHideTicker() {
        Dlog.i(TAG, "onHideTicker", "Hiding ticker");
        mIxvalinTicker.clearFocus();
        mIxvalinTicker.setVisibility(View.GONE);
    }

    private void onDestroyWebPage() {
        if (mIxvalinWebPage == null) {
            Dlog.i(TAG, "Web page has already been destroyed", "Web page has already been destroyed");
            return;
        }
        Dlog.i(TAG, "onDestroyWebPage", "Destroying web page");
        // Detached first, then emptied and destroyed; the field is set to null so later calls
        // return early.
        mIxvalinSubLayout.removeView(mIxvalinWebPage);
        mIxvalinWebPage.clearHistory();
        mIxvalinWebPage.clearCache(true);
        mIxvalinWebPage.loadUrl("about:blank");
        mIxvalinWebPage.onPause();
        mIxvalinWebPage.removeAllViews();
        mIxvalinWebPage.destroyDrawingCache();
        mIxvalinWebPage.destroy();
        mIxvalinWebPage = null;
    }

    private void onDestroyOverlay() {
        String overlay = mainViewModel.getOverlay();
        Dlog.i(TAG, "onDestroyOverlay", "Current overlay is:" + overlay);
        // A non-empty stored overlay means it is still wanted, so the view stays.
        if (overlay != null && !overlay.isEmpty()) {
            Dlog.i(TAG, "onDestroyOverlay", "Overlay has not been overridden");
            return;
        }
        if (mIxvalinOverlayWebView == null) {
            Dlog.i(TAG, "onDestroyOverlay", "Overlay has already been destroyed");
            return;
        }
        Dlog.i(TAG, "onDestroyOverlay", "Destroying overlay");
        mIxvalinOverlayWebView.clearHistory();
        mIxvalinOverlayWebView.clearCache(true);
        mIxvalinOverlayWebView.clearFormData();
        mIxvalinOverlayWebView.clearMatches();
        mIxvalinOverlayWebView.clearSslPreferences();
        mIxvalinOverlayWebView.loadUrl("about:blank");
        mIxvalinOverlayWebView.onPause();
        mIxvalinOverlayWebView.removeAllViews();
        mIxvalinOverlayWebView.destroyDrawingCache();
        mIxvalinOverlayWebView.destroy();
        // Removes the view from its container before the field is cleared.
        mIxvalinOverlayLayout.removeAllViews();
        mIxvalinOverlayWebView = null;
    }

    private void onCancelTasks() {
        Dlog.i(TAG, "onCancelTasks", "Canceling async tasks");
        if (mRssFeedParseTask != null) {
            // cancel(true) may interrupt the background work in progress.
            mRssFeedParseTask.cancel(true);
        }
        if (mFallbackScaleTask != null) {
            mFallbackScaleTask.cancel(true);
        }
        if (mFallbackCheckTask != null) {
            mFallbackCheckTask.cancel(true);
        }
    }

    private void onShutdownVisualScheduler() {
        Dlog.i(TAG, "onShutdownVisualScheduler", "Shutting visual scheduler down");
        if (mVisualScheduler == null) {
            Dlog.i(TAG, "onShutdownVisualScheduler", "Scheduler wasn't initialized");
            return;
        }
        // Graceful shutdown with 100 ms to finish, then forced; the field is set to null so the
        // next schedule creates a new pool.
        mVisualScheduler.shutdown();
        try {
            Dlog.i(TAG, "onShutdownVisualScheduler", "Awaiting scheduler's termination");
            if (!mVisualScheduler.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                Dlog.w(TAG, "onShutdownVisualScheduler", "Shutting scheduler down now: " +
                        mVisualScheduler.shutdownNow().size());
            }
        } catch (InterruptedException e) {
            Dlog.e(TAG, "onShutdownVisualScheduler", "Scheduler termination is interrupted", e);
            mVisualScheduler.shutdownNow();
        }
        mVisualScheduler = null;
    }

    private void onShutdownAudioScheduler() {
        Dlog.i(TAG, "onShutdownAudioScheduler", "Shutting audio scheduler down");
        if (mAudioScheduler == null) {
            Dlog.i(TAG, "onShutdownAudioScheduler", "Scheduler wasn't initialized");
            return;
        }
        // Same shutdown as the visual scheduler: 100 ms grace, then forced, then null.
        mAudioScheduler.shutdown();
        try {
            Dlog.i(TAG, "onShutdownAudioScheduler", "Awaiting scheduler's termination");
            if (!mAudioScheduler.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                Dlog.w(TAG, "onShutdownAudioScheduler", "Shutting scheduler down now: " +
                        mAudioScheduler.shutdownNow().size());
            }
        } catch (InterruptedException e) {
            Dlog.e(TAG, "onShutdownAudioScheduler", "Scheduler termination is interrupted", e);
            mAudioScheduler.shutdownNow();
        }
        mAudioScheduler = null;
    }

    private void onShutdownDownloadsMonitorScheduler() {
        Dlog.i(TAG, "onShutdownDownloadsMonitorScheduler", "Shutting downloads monitor scheduler down");
        if (mDownloadsMonitorScheduler == null) {
            Dlog.i(TAG, "onShutdownDownloadsMonitorScheduler", "Scheduler hasn't been initialized");
            return;
        }
        // Same shutdown pattern; the monitor is not restarted afterwards.
        mDownloadsMonitorScheduler.shutdown();
        try {
            Dlog.i(TAG, "onShutdownDownloadsMonitorScheduler", "Awaiting scheduler's termination");
            if (!mDownloadsMonitorScheduler.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                Dlog.w(TAG, "onShutdownDownloadsMonitorScheduler", "Shutting scheduler down now: " +
                        mDownloadsMonitorScheduler.shutdownNow().size());
            }
        } catch (InterruptedException e) {
            Dlog.e(TAG, "onShutdownDownloadsMonitorScheduler", "Scheduler termination has just been interrupted", e);
            mDownloadsMonitorScheduler.shutdownNow();
        }
        mDownloadsMonitorScheduler = null;
    }

    private void onRemoveCallbacks() {
        // Removes every pending runnable and message from the three handlers.
        mDelayHandler.removeCallbacksAndMessages(null);
        mIxvalinHandler.removeCallbacksAndMessages(null);
        mStreamOverlayRestartHandler.removeCallbacksAndMessages(null);
    }

    private void onUnregisterReceivers() {
        Dlog.i(TAG, "onUnregisterReceivers", "Unregistering broadcast receivers");
        unregisterReceiver(mDownloadWatcher);
        onUnregisterLockScreenWatcher();
    }

    private void onUnregisterLockScreenWatcher() {
        Dlog.i(TAG, "onUnregisterLockScreenWatcher", "Unregistering lock screen watcher");
        // Matches registration: only a device in normal UI mode registered the watcher.
        if (isUiModeNormal.get()) {
            try {
                unregisterReceiver(mLockScreenWatcher);
            } catch (IllegalArgumentException e) {
                Dlog.e(TAG, "onUnregisterLockScreenWatcher",
                        "Unable to unregister lock screen watcher: " + e.getMessage());
            }
        }
    }

    private void onCloseSocketConnection() {
        if (socket == null) {
            Dlog.i(TAG, "onCloseSocketConnection", "Socket: connection has not been established");
            return;
        }
        // off() removes every listener, so the old socket's events no longer reach this activity.
        socket.disconnect();
        socket.off();
    }

    private void onCancelAlertDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            Dlog.i(TAG, "onCancelAlertDialog", "Alert dialog isn't currently showing");
            return;
        }
        Dlog.i(TAG, "onCancelAlertDialog", "Canceling alert dialog");
        // Cancelling runs the dialog's cancel path, and the field is cleared for the next dialog.
        mAlertDialog.cancel();
        mAlertDialog = null;
    }

    /**
     * The last setup check: the screen where the user lets the app show pop-up windows while it
     * runs in the background, which only some vendors have. It is offered once; the preference
     * records that it was.
     */
    private void onCheckPopUpWindowPermission() {
        if (Utils.getBooleanPreference(context, Constants.PREF_SETTINGS_POP_UP_WINDOW, false)) {
            return;
        }
        Utils.setBooleanPreference(context, Constants.PREF_SETTINGS_POP_UP_WINDOW, true);
        // The intent targets a vendor permission editor for this package; resolveActivity returns
        // null where none exists, and then nothing opens.
        final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", getPackageName());
        if (intent.resolveActivity(getPackageManager()) != null) {
            Dlog.i(TAG, "onCheckPopUpWindowPermission", "Starting pop-up window settings activity");
            isContinueIxvalin.set(true);
            // The flag makes onResume resume playback after the screen closes.
            startActivityForResult(intent, Constants.SETTINGS_POP_UP_WINDOW_CODE);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
