package online.ixvalin.player.activities;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.sentry.SentryLevel;
import io.socket.emitter.Emitter;

import j$.util.Objects;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import online.ixvalin.player.R;
import online.ixvalin.player.deviceLogs.converter.DeviceLogsModelTypeAdapter;
import online.ixvalin.player.deviceLogs.model.DeviceLogsModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.model.ScreenshotModel;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.SentryErrorHandler;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    protected Context context;

    private PlayerView mIxvalinVideo;

    private final LinkedList<Item> mVisualPlaylist = new LinkedList<>();
    private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();

    /**
     * Ids of media that failed to play. A set counts a media that fails twice only once.
     */
    private final Set<Long> mFailedVideo = new ConcurrentSkipListSet<>();
    private final Set<Long> mFailedAudio = new ConcurrentSkipListSet<>();

    private ConstraintLayout mIxvalinLayout;

    private long mCurrentPlaylistId;
    private long mCurrentVideoId;
    private long mCurrentAudioId;

    MainViewModel mainViewModel = null;
    private Boolean isSocketReconnecting = false;
    private final AtomicBoolean isActivityVisible = new AtomicBoolean();
    private final AtomicBoolean isRestartVisual = new AtomicBoolean();
    private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
    private final AtomicBoolean isVisualStarted = new AtomicBoolean();
    private final AtomicBoolean isVisualSynced = new AtomicBoolean();
    private final AtomicBoolean isAudioSynced = new AtomicBoolean();
    /**
     * The custom deserializers are used for Scenario and Item. Pretty printing affects only
     * serialized output.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();

    /**
     * Both handlers use the looper of the thread that builds the activity.
     */
    private final Handler mDelayHandler = new Handler();

    private final Handler mIxvalinHandler = new Handler();

    /**
     * Shows the internal-error toast, then goes back to showing the ixvalin.
     */
    private final Runnable mInternalError = new Runnable() {
        @Override public void run() {
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mDispatchFallback = this::onDispatchFallback;

    private final Runnable mDispatchAsyncAudio = this::onDispatchAsyncAudioItem;

    private final Runnable mDispatchAsyncVisual = this::onDispatchAsyncVisualItem;

    private final Runnable mCleanIxvalin = this::onCleanIxvalin;

    private final Runnable mRestartVideo = () -> {
        Dlog.i(TAG, "mRestartVideo", "Restarting video");
        // The video is rewound and resumed only when onPostponeIxvalin returns false.
        if (! onPostponeIxvalin()) {
            mVisualPlayer.seekTo(0);
            mVisualPlayer.setPlayWhenReady(true);
        }
    };

    private final Runnable mRestartAudio = () -> {
        Dlog.i(TAG, "mRestartAudio", "Restarting audio");
        mAudioPlayer.seekTo(0);
        mAudioPlayer.setPlayWhenReady(true);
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

        // The input id is stored and the await flag cleared before the socket is set up again, and
        // isSocketReconnecting is true by the time setSocketConnection runs.
        Dlog.i(TAG, "mSocketResumeAppCall", "Storing ixvalin_input_id: " + inputId);
        Utils.setPreference(context, "ixvalin_input_id", inputId);
        Utils.setPreference(context, "ixvalin_await_app", false);
        isSocketReconnecting = true;
        setSocketConnection();
        onEmitCred();
    };

    private final Emitter.Listener mSocketMuteMediaCall = new Emitter.Listener() {
        @Override public void call(final Object... args) {
            Dlog.i(TAG, "mSocketMuteMediaCall", "Socket: mute media call");
            // The mute setting is saved so it outlasts this call, and then applied to the stream.
            Utils.setPreference(context, "ixvalin_mute_media", true);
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

    private final Emitter.Listener mSocketGetPreviewCall = args -> {
        Dlog.i(TAG, "mSocketGetPreviewCall", "Socket: get preview call");
        onPreparePreview(null);
    };

    private final Emitter.Listener mSocketNewNameCall = args -> {
        Dlog.i(TAG, "mSocketNewNameCall", "Socket: new name call");
        if (args[0] == null) {
            return;
        }
        try {
            JSONObject object = (JSONObject) args[0];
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
        Utils.setPreference(context, "ixvalin_device_info_panel", true);
        setDeviceInfoPanel(true);
        mainViewModel.showAndRestartTimerForDeviceInfo();
    };

    private final Emitter.Listener mSocketStatOnCall = args -> {
        Dlog.i(TAG, "mSocketStatOnCall", "Socket: statistics on call");
        // The preference is written even when the view model is not ready, so the setting is kept.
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
        // Both values are stored as strings. If "status" is missing, neither is written. If only
        // "timeout" is missing, the status has already been saved.
        try {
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
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DeviceLogsModel.class, new DeviceLogsModelTypeAdapter())
                .create();
        // A separate Gson with the device-logs adapter both parses the payload and writes the
        // stored copy. commit() writes synchronously, so the setting is saved before collection
        // starts.
        DeviceLogsModel deviceLogsModel = gson.fromJson(args[0].toString(), DeviceLogsModel.class);
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefEdit.putString("ixvalin_device_logs_collect",
                gson.toJson(deviceLogsModel));
        prefEdit.commit();

        startDeviceLogsCollection(deviceLogsModel);
    };

    private final Emitter.Listener mSocketErrorCall = args -> {
    // Errors reported by the server are only logged, and playback is left as it is.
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
        // Gson returns null for a "null" or empty payload, which is rejected below.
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
            // Every navigation is loaded inside the same WebView. Returning true stops the system
            // from handing the URL to another app.
            view.loadUrl(request.getUrl().toString());
            Dlog.i(TAG + "$WebViewClient", "shouldOverrideUrlLoading", request.getUrl().toString());

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
            Dlog.w(TAG+"$WebViewClient", "shouldInterceptRequest","in webview client. isMainFrame:"+request.isForMainFrame()+": "+request.getUrl());
            // Requests are only logged, and the default loading goes ahead.
            return super.shouldInterceptRequest(view, request);
        }
    };

    private final Player.Listener mVisualEventListener = new Player.Listener() {
        // Progress is recorded only while the player is actually playing, so pauses and buffering
        // are not counted.
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                startTrackingProgress();
            } else {
                stopTrackingProgress();
            }
        }

        @Override public void onPlayerError(@NonNull final PlaybackException error) {
            Dlog.e(TAG, "mVisualEventListener$onPlayerError", "Visual playback error: " + error.getMessage(), error);
            // Each id is added once, since the set keeps distinct ids. The branches then run in
            // this order: a hidden activity only cleans up, synced playback hands over to the
            // fallback dispatch, and async playback either gives up or moves on to the next item.
            mFailedVideo.add(mCurrentVideoId);
            if (!isActivityVisible.get()) {
                mIxvalinHandler.post(mCleanIxvalin);
            } else if (isVisualSynced.get()) {
                mIxvalinHandler.post(mDispatchFallback);
            } else if (mVisualPlaylist.size() == mFailedVideo.size() && !isRestartVisual.get()) {
                isVisualStarted.set(false);
                // A queued dispatch is removed first, so it cannot start another item after the
                // fallback task has been posted.
                mIxvalinHandler.removeCallbacks(mDispatchAsyncVisual);
                mIxvalinHandler.post(mFallbackTask);
            } else {
                mIxvalinHandler.post(mDispatchAsyncVisual);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The surface view can be null, so it is checked before it is made visible.
            View videoSurfaceView = mIxvalinVideo.getVideoSurfaceView();

            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged", "Visual player is buffering");
                    break;
                case Player.STATE_READY:
                    Dlog.i(TAG, "mVisualEventListener$onPlaybackStateChanged", "Visual player's ready");
                    // When a video is ready, the image is cleared and the video view is made
                    // visible.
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
                    // Async playback moves to the next item on its own. Synced playback restarts
                    // only a single-item playlist, and with more items nothing is posted here.
                    if (!isVisualSynced.get()) {
                        mIxvalinHandler.post(mDispatchAsyncVisual);
                    } else if (mVisualPlaylist.size() == 1) {
                        mIxvalinHandler.post(mRestartVideo);
                    }
                    stopTrackingProgress();
                    break;
            }
        }
    };

    private final Player.Listener mAudioEventListener = new Player.Listener() {
        @Override public void onPlayerError(@NonNull final PlaybackException error) {
            Dlog.e(TAG, "mAudioEventListener$onPlayerError", "Audio playback error: " + error.getMessage());
            SentryErrorHandler.handleError(error, "Audio playback error", SentryLevel.ERROR);
            mFailedAudio.add(mCurrentAudioId);
            // The next audio item is dispatched only while at least one item has not failed. Once
            // all have failed, audio stops instead of retrying.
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
    // Id of the shown video and the time, in seconds, when it started playing
    private Pair<Long, Long> startTimeShowVideo;

    private View mLoginQr;

    private EditText mDeviceName;
    private TextInputLayout mDeviceIdForm, mDeviceNameForm;

    private void proceedNextByDeviceName(View layout){
        onWindowFocusChanged(true);
        onHideInputWindow(layout);
        // The QR login view is shown only on devices with a camera.
        mLoginQr.setVisibility(Utils.hasCamera(context) ? View.VISIBLE : View.GONE);
        mDeviceIdForm.setVisibility(View.VISIBLE);
        mDeviceNameForm.setVisibility(View.GONE);

        String preferredName = mDeviceName.getText().toString();
        // A blank name falls back to the device manufacturer and model, joined by a space.
        if (StringUtils.isBlank(preferredName)) {
            preferredName = Build.MANUFACTURER + " " + Build.MODEL;
        }

        Utils.setPreference(context,
                "ixvalin_corp_name",
                preferredName);
        onEmitCorporateGuid();
    }

    /**
     * An absent or blank stored schedule leaves everything unchanged.
     */
    private void validateTopicalScenario() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences (this);
        final String existing = preference.getString("ixvalin_schedule", "");
        if (existing.isBlank()) {return;}

        final Scenario scenario = gson.fromJson(existing, Scenario.class);
        validateSpaceForPlaylist(scenario);
    }

    /**
     * Same as the topical check, but for the stored candidate schedule.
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
        onHandleScenarioAlarms(scenario);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("commitedSize")
                .remove("failed_media")
                .remove("failed_media_ids")
                .apply();
        onDownloadMediaFiles(scenario);
        onEmitFallback();
    }

    /**
     * Times are whole seconds, and integer division drops the rest, so 12_345_678 ms becomes
     * 12_345 s.
     */
    private void startTrackingProgress() {
            startTimeShowVideo = new Pair<>(mCurrentVideoId, (System.currentTimeMillis() / 1000));
    }

    /**
     * Relies on startTrackingProgress having set startTimeShowVideo and on mainViewModel being
     * set. Nothing is recorded while the playlist id is 0.
     */
    private void stopTrackingProgress() {
        final long stopTime = System.currentTimeMillis() / 1000;
        if (!Objects.equals(mCurrentPlaylistId, 0L)) {
            mainViewModel.addRecordToReport(startTimeShowVideo.first, mCurrentPlaylistId,
                    startTimeShowVideo.second, stopTime);
        }
    }

    /**
     * Matching items are gathered before any removal, so the indexed loop never runs over a list
     * that is shrinking. Every item whose media id has failed is removed, including repeats of
     * that id.
     */
    private void onDeleteFailedVideoFromPlaylist() {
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
}
