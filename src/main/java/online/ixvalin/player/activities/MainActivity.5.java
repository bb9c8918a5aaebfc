package online.ixvalin.player.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.File;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.model.ScreenshotModel;
import online.ixvalin.player.player.PlayerUtil;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.CustomImageView;
import online.ixvalin.player.views.Marquee;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Players are static, so they outlive this activity instance; each setter creates one only
     * while the field is still null.
     */
    private static ExoPlayer mVisualPlayer;
    private static ExoPlayer mVisualPlayerFallback;
    private static ExoPlayer mAudioPlayer;

    private CustomImageView mIxvalinImage;
    private CustomImageView fallbackImage;
    private PlayerView mIxvalinVideo;
    private Marquee mIxvalinTicker;
    private PlayerView mIxvalinVideoFallback;
    private FrameLayout mIxvalinOverlayLayout;

    private DeviceInfoModel mDeviceInfoModel;
    private TextView mDownloadsMonitor;

    private View mLoginForm,
            mLoginQr;
    private TextInputLayout mDeviceIdForm;
    private EditText mDeviceId;
    private ImageButton mNextBtn;
    private TextInputLayout mDeviceNameForm;
    private EditText mDeviceName;
    private FrameLayout mDeviceInfoPanel;
    private ConstraintLayout mIxvalinLayout;
    private ConstraintLayout mIxvalinSubLayout;

    private RequestOptions mRequestOptions;
    private ScheduledExecutorService mDownloadsMonitorScheduler;

    private final AtomicBoolean isCleanedIxvalin = new AtomicBoolean();

    private long mCurrentPlaylistId;
    private ScheduledExecutorService mPlaylistScheduler;

    protected Context context;
    private final FileUtils fileUtils = FileUtils.INSTANCE;

    MainViewModel mainViewModel = null;
    private Socket socket;
    private Boolean isSocketReconnecting = false;
    private AsyncTask<Void, Void, Drawable> mFallbackScaleTask;

    /**
     * Custom deserializers are needed to build Scenario and Item. Pretty printing also makes the
     * screenshot event payloads multi-line JSON.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();

    private void setContentMain() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Display cutout mode exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
        mLoginQr.setOnClickListener(view -> {
            final Intent intent = new Intent(context, BarcodeActivity.class);
            // The result returns to onActivityResult under this request code.
            startActivityForResult(intent, 2014);
        });
        // QR login is hidden on devices without a camera.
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

        mDeviceInfoModel = ViewModelProviders.of(this).get(DeviceInfoModel.class);
        mDeviceInfoModel.getInfo().observe(this, deviceInfo -> onDispatchDeviceInfo());

        mRequestOptions = Utils.getDefaultRequestOptions(context);

        // Marks the ixvalin as cleaned once all views are bound.
        isCleanedIxvalin.set(true);
    }

    private void setVisualPlayer() {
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

    /**
     * Single thread with fixed delay: the first run is immediate, and each next run starts 10 s
     * after the previous one ends, so runs never overlap. An exception thrown from the task stops
     * all later runs.
     */
    private void setDownloadsMonitor() {
        Dlog.i(TAG, "setDownloadsMonitor", "Setting downloads monitor");
        mDownloadsMonitorScheduler = Executors.newScheduledThreadPool(1);
        mDownloadsMonitorScheduler.scheduleWithFixedDelay(mDownloadsMonitorManager, 0, 10, TimeUnit.SECONDS);
    }

    private void setPlaylistMonitor() {
        Dlog.i(TAG, "setDownloadsMonitor", "Setting downloads monitor");
        // Same scheduling rule as the downloads monitor, applied to the playlist watcher.
        mPlaylistScheduler = Executors.newScheduledThreadPool(1);
        mPlaylistScheduler.scheduleWithFixedDelay(mPlaylistWatcher, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Created during activity construction, so posted runnables run on the main thread.
     */
    private final Handler mDelayHandler = new Handler();
    private final Runnable mShowIxvalin = this::onShowIxvalin;

    /**
     * Sets up a new socket. Any earlier socket is closed first, so its listeners do not fire next
     * to the new ones.
     */
    private void setSocketConnection() {
        isSocketReconnecting = true;

        Dlog.i(TAG, "setSocketConnection", "Setting socket connection");

        onCloseSocketConnection();

        IO.Options options = new IO.Options();
        // Min and max reconnection delays are both 10 s and randomization is near zero, so retries
        // come about every 10 s.
        options.randomizationFactor = 0.0001;
        options.reconnectionDelay = 10000L;
        options.reconnectionDelayMax = 10000L;
        // A negative timeout means the client schedules no connect-timeout timer.
        options.timeout = -1L;
        // Websocket only, with upgrade off, so there is no HTTP long-polling stage.
        options.transports = new String[]{"websocket"};
        options.upgrade = false;
        try {
            socket = IO.socket("https://signage-server.example", options);

        } catch (URISyntaxException e) {
            Dlog.e(TAG, "setSocketConnection", "Socket: unable to establish connection");
            onShowToast(R.string.toast_no_socket_at_all, Toast.LENGTH_LONG);

            return;
        } finally {
            // This runs from finally, so the delayed ixvalin is shown after 5 s even when the socket
            // URI fails and the method returns early.
            mDelayHandler.postDelayed(mShowIxvalin, 5000);
        }

        // Listeners are attached before connect(), so no early event arrives without a handler.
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
                .on("uploadScreenshotToUrl", mDeviceScreenshotToUrl);

        socket.connect();
    }

    private void onEmitScreenshotStatus(final ScreenshotModel screenshotModel) {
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
     * Returns true for every editor action, so the IME never handles the action itself. The socket
     * is reconnected first if it is down, then the entered id is checked.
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

    private final TextView.OnEditorActionListener mDeviceNameListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            proceedNextByDeviceName(v);
        }

        return true;
    };

    /**
     * Applies the stored fallback: video goes to the fallback player, and an image becomes Glide's
     * error drawable.
     */
    private void setRequestOptions() {
        Dlog.i(TAG, "setRequestOptions", "Setting Fallback request options");

        final String itemJson = PreferenceManager.getDefaultSharedPreferences(context).getString("ixvalin_fallback", "");

        Item item = gson.fromJson(itemJson, Item.class);

        final File fallbackDirectory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
        // Storage is checked before the item, so a missing directory reports a storage error even
        // when no fallback is set.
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

        final String contentPath = Uri.parse(media.getContent()).getPath();
        // A blank content path wipes the stored fallback entirely through
        // setDefaultRequestOptions.
        if (StringUtils.isBlank(contentPath)) {
            Dlog.w(TAG, "setRequestOptions", "Unable to obtain fallback's download path");

            setDefaultRequestOptions();

            return;

        } else if (media.getMediaType().contains("video")) {
            Dlog.w(TAG, "setRequestOptions", "Fallback is video");

            setFallbackPlayer();

            // The local file is the last URL segment inside the fallback directory, so a
            // downloaded fallback must be saved under that name.
            final String fileName = Uri.parse(media.getContent()).getLastPathSegment();
            File directory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
            File file = new File(directory, fileName);

            item.getMedia().setFile(file);

            showFallbackVideo(Uri.fromFile(item.getMedia().getFile()));

            // While mCurrentPlaylistId is 0, the fallback video plays and replaces the image and
            // video views. Otherwise it is rewound and held paused.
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

            // The drawable cache is cleared because the fallback is now a video. isRestartFallback
            // is raised so the fallback gets restarted.
            mIxvalinFallback.clear();

            isRestartFallback.set(true);

        } else {
            hideFallbackVideo();

            // A cached drawable is reused directly. Otherwise FallbackScaleTask builds it in the
            // background.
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

    /**
     * Stops the fallback player before swapping its source. An IllegalStateException from
     * setMediaSource is only logged, and prepare() is still tried. Any other RuntimeException
     * skips the rest.
     */
    private void showFallbackVideo(final Uri source) {
        Dlog.i(TAG, "showFallbackVideo", "source " + source);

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

    /**
     * Irreversibly resets the fallback: clears the drawable cache, blanks the preference and
     * deletes every file in the fallback directory.
     */
    private void setDefaultRequestOptions() {
        Dlog.i(TAG, "setDefaultRequestOptions", "Setting default Glide request options");

        final File fallbackDirectory = fileUtils.getExternalStorage(this, getString(R.string.ixvalin_fallback));
        if (fallbackDirectory == null) {
            Dlog.e(TAG, "setDefaultRequestOptions", "Unable to get access to fallback storage");

            mDelayHandler.post(mStorageError);

            return;
        }

        mIxvalinFallback.clear();

        Utils.setPreference(context, "ixvalin_fallback", "");

        fileUtils.onDeleteStorageFiles(fallbackDirectory);

        mRequestOptions = Utils.getDefaultRequestOptions(context);

        isRestartFallback.set(true);
    }

    /**
     * Returns false only when notification policy access is missing. Every other outcome returns
     * true, including a missing AudioManager or a SecurityException.
     */
    private boolean setStreamVolume(final boolean mute) {
        Dlog.i(TAG, "setStreamVolume", "Setting stream volume\nMute: " + mute);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Dlog.e(TAG, "setStreamVolume", "Unable to get audio manager");

            return true;
        }

        final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Unmute leaves any nonzero volume as it is; only a volume of 0 gets raised.
        if ((mute && streamVolume == 0)
                || (!mute && streamVolume != 0)) {
            Dlog.i(TAG, "setStreamVolume", "Required stream volume has already been set");

            return true;
        }

        if (!onCheckNotificationPolicyAccess()) { return false; }

        final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Unmute sets half the max by integer division, e.g. max 15 gives 7.
        final int streamVolumeToSet = mute
                ? 0
                : (streamMaxVolume / 2);
        try {
            Dlog.i(TAG, "setStreamVolume", "Setting stream volume: " + streamVolumeToSet);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolumeToSet, AudioManager.FLAG_VIBRATE);

        } catch (SecurityException e) {
            Dlog.e(TAG, "setStreamVolume", "Unable to set stream volume: " + e.getMessage());
        }

        return true;
    }

    private void setDeviceInfoPanel() {
        setDeviceInfoPanel(Utils.getBooleanPreference(context, "ixvalin_device_info_panel", false));
    }

    /**
     * Posted to the UI thread because socket callbacks arrive off the main thread.
     */
    private void setDeviceInfoPanel(final boolean visibility) {
        runOnUiThread(() -> {
            mDeviceInfoPanel.setVisibility(visibility ? View.VISIBLE : View.GONE);

            onPrepareDeviceInfoPanel(visibility);
        });
    }

    private final Emitter.Listener mSocketConnectingCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.i(TAG, "mSocketConnectingCall", "Socket: connecting");
        }
    };

    private final Emitter.Listener mSocketConnectErrorCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Assumes args[0] is a Throwable; only its cause is logged.
            Dlog.w(TAG, "mSocketConnectErrorCall", "Socket: error while establishing connection: " + ((Throwable) args[0]).getCause());
        }
    };

    private final Emitter.Listener mSocketConnectTimeoutCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketConnectTimeoutCall", "Socket: connection timeout");

            // Timeout and failed reconnection both call connect() again, so connection attempts
            // never stop by themselves.
            socket.connect();
        }
    };

    private final Emitter.Listener mSocketReconnectFailedCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketReconnectFailedCall", "Socket: reconnection failed");

            socket.connect();
        }
    };

    /**
     * The socket is rebuilt, then the connect handler is called directly with the refresh args,
     * without waiting for the new socket to connect.
     */
    private final Emitter.Listener mSocketRefreshCall = args -> {
        Dlog.i(TAG, "mSocketRefreshCall", "Socket: refresh");

        setSocketConnection();

        mSocketConnectCall.call(args);
    };

    private final Emitter.Listener mSocketClearFallbackCall = args -> {
        Dlog.i(TAG, "mSocketClearFallbackCall", "Socket: clear fallback call");

        onEmitFallback();
    };

    private final Emitter.Listener mSocketResetAppCall = args -> {
        Dlog.i(TAG, "mSocketResetAppCall", "Socket: reset app call");

        onReset();
    };

    private final Emitter.Listener mSocketRestartAppCall = args -> {
        Dlog.i(TAG, "mSocketRestartAppCall", "Socket: restart app call");

        onRelaunch();
    };

    private final Emitter.Listener mSocketAwaitAppCall = args -> {
        Dlog.i(TAG, "mSocketAwaitAppCall", "Socket: await app call");

        onAwait();
    };

    private final Emitter.Listener mSocketGetPreviewCall = args -> {
        Dlog.i(TAG, "mSocketGetPreviewCall", "Socket: get preview call");

        // The preview is requested with a null argument.
        onPreparePreview(null);
    };

    private final Emitter.Listener mSocketDeviceInfoOffCall = args -> {
        Dlog.i(TAG, "mSocketDeviceInfoOffCall", "Socket: device info off call");

        mainViewModel.cancelTimerForDeviceInfo();
    };
}
