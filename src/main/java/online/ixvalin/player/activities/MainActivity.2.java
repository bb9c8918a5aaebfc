package online.ixvalin.player.activities;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import j$.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.entities.FailDownload;
import online.ixvalin.player.entities.FailedMediasModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import org.json.JSONException;
import org.json.JSONObject;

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
    private static final String TAG;
    
    // Download Manager
    private DownloadManager mDownloadManager;
    /**
     * Concurrent collections let the monitor iterate these while socket callbacks on other threads
     * add or remove entries, without a ConcurrentModificationException.
     */
    private final Map<Long, Media> mCurrentDownloads = new ConcurrentHashMap<>();
    private final Set<Long> mFailedVideo = new ConcurrentSkipListSet<>();
    private final Set<Long> mFailedAudio = new ConcurrentSkipListSet<>();
    private Timer mDownloadsMonitorHideTimer;
    protected Context context;
    /**
     * Placeholders shown in the monitor until real values are set.
     */
    private final AtomicReference<String> mMonitorPlaylistDuration = new AtomicReference<>("00:00:00");
    private final AtomicReference<String> mMonitorScenarioUpdate = new AtomicReference<>("");
    
    // Ixvalin: Layouts
    private ConstraintLayout mIxvalinLayout;
    private FrameLayout mDeviceInfoPanel;
    
    // Ixvalin: Login form
    private EditText mDeviceId;
    private TextInputLayout mDeviceIdForm;
    private TextInputLayout mDeviceNameForm;
    
    // Ixvalin: UI
    private static ExoPlayer mVisualPlayer;
    private PlayerView mIxvalinVideo;
    private TextView mDownloadsMonitor;
    private Socket socket;
    private final AtomicBoolean isWebLoaded = new AtomicBoolean();
    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();
    /**
     * Handler() binds to the looper of the thread that builds the activity, so posted runnables
     * run there and not on socket threads.
     */
    private final Handler mDelayHandler = new Handler();
    /**
     * Shows a short error toast, then falls back to the ixvalin screen.
     */
    private final Runnable mInternalError = new Runnable() {
        @Override
        public void run() {
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };
    /**
     * Rebuilds the socket before showing the login form, so the next submit uses a fresh
     * connection.
     */
    private final Runnable mUnauthorized = () -> {
        onShowToast(R.string.toast_no_authorization, Toast.LENGTH_LONG);
        setSocketConnection();
        onShowLoginForm();
    };
    /**
     * Kept as one field so that removeCallbacks(mShowIxvalin) can match the exact instance that was
     * posted. A new method reference on each post would never be removed.
     */
    private final Runnable mShowIxvalin = this::onShowIxvalin;
    
    // Ixvalin: Device
    private DeviceInfoModel mDeviceInfoModel;
    private Boolean isSocketReconnecting = false;
    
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
            
            int currentlyRunning = 0;
            int finishedDownloads = 0;
            int pending = 0;
            int failed = 0;
            int paused = 0;
            int pauseReason = 0;
            int failedReason = 0;
            float downloadedSize = 0.0f;
            float totalSize = 0.0f;
            
            Set<Download> downloads = new HashSet<>();
            
            LongSparseArray<Download> deleteList = new LongSparseArray<>();
            
            for (Map.Entry<Long, Media> entry : mCurrentDownloads.entrySet()) {
                Long id = entry.getKey();
                Media media = entry.getValue();
                long mediaSize = media.getSize();
                // try-with-resources closes the cursor on every path, including continue. The
                // filter is a single id, so at most one row is expected.
                try (Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                    // Skip the download when no cursor is available
                    if (cursor == null) {
                        Dlog.w(TAG, "mDownloadsMonitorManager", "Unable to obtain cursor");
                        continue;
                    }
                    while (cursor.moveToNext()) {
                        String title = media.getName();
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        String driveFileChannel = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        int downloadStatusId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int pauseStatusId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        long currentBytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long modification = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                        
                        boolean isPlayable = !mFailedVideo.contains(media.getId()) && !mFailedAudio.contains(id);
                        
                        Download download = new Download(
                                title,
                                id,
                                uri,
                                driveFileChannel,
                                mediaSize,
                                localUri,
                                downloadStatusId,
                                pauseStatusId,
                                currentBytesSoFar,
                                modification,
                                isPlayable
                        );
                        // COLUMN_REASON holds the pause reason for paused rows and the error code
                        // for failed rows. Only the last reason seen is kept for the monitor text.
                        switch (downloadStatusId) {
                            case DownloadManager.STATUS_RUNNING -> currentlyRunning++;
                            case DownloadManager.STATUS_SUCCESSFUL -> {
                                finishedDownloads++;
                                download.setDownloaded(media.getSize());
                            }
                            case DownloadManager.STATUS_PAUSED -> {
                                paused++;
                                pauseReason = pauseStatusId;
                            }
                            case DownloadManager.STATUS_PENDING -> pending++;
                            case DownloadManager.STATUS_FAILED -> {
                                failed++;
                                failedReason = pauseStatusId;
                            }
                        }
                        
                        // Downloads that are neither running nor finished and stay unchanged for 5 minutes get reset
                        if (downloadStatusId != DownloadManager.STATUS_SUCCESSFUL && downloadStatusId != DownloadManager.STATUS_RUNNING
                                && (System.currentTimeMillis() - modification) > 300_000) {
                            deleteList.put(id, download);
                            Dlog.w(TAG, "mDownloadsMonitorManager", "Unresponsive download: " + id);
                        }
                        
                        // Bytes are only counted when the expected size is at least the bytes
                        // received, which keeps the overall percentage at or below 100. Example:
                        // 50 of 100 MB plus 30 of 50 MB gives 80 / 150, shown as 53.
                        if (mediaSize >= currentBytesSoFar) {
                            downloadedSize += currentBytesSoFar;
                            totalSize += mediaSize;
                        }
                        
                        downloads.add(download);
                    }
                }
            }
            
            int totalFilesToDownload = mCurrentDownloads.size();
            // Guards against division by zero when no sizes were counted. The cast truncates, so
            // 53.3 becomes 53.
            int downloadProgress = totalSize == 0 ? 0 : (int) ((downloadedSize / totalSize) * 100);
            // Effectively-final copies are needed because the counters are captured by the
            // UI-thread lambda.
            final int finishedCount = finishedDownloads;
            final int runningCount = currentlyRunning;
            final int pausedCount = paused;
            final int pendingCount = pending;
            final int failedCount = failed;
            final int lastPauseReason = pauseReason;
            final int lastFailedReason = failedReason;
            
            runOnUiThread(() -> {
                // Playback is resumed on every monitor run.
                mVisualPlayer.play();
                mIxvalinVideo.onResume();
                
                String elementVisibilityDelay = Utils.getPreference(
                        context,
                        "ixvalin_download_panel_hide_delay",
                        "600000"
                );
                
                long delay = Long.parseLong("600000");
                
                if (elementVisibilityDelay != null) {
                    delay = Long.parseLong(Utils.getPreference(
                            context,
                            "ixvalin_download_panel_hide_delay",
                            "600000"
                    ));
                }
                
                boolean panelStatus = Boolean.parseBoolean(Utils.getPreference(
                        context,
                        "ixvalin_download_panel_status",
                        "false"
                ));
                
                // Cancels any earlier hide timer so at most one hide is pending per monitor run.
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
                // The panel is hidden once every tracked download has finished. With no tracked
                // downloads, 0 == 0 also hides it.
                mDownloadsMonitor.setVisibility(
                        finishedCount == totalFilesToDownload ? View.GONE : View.VISIBLE
                );
                
                // A positive delay hides the panel later and zero hides it now. When the panel
                // setting is false, the panel stays visible.
                if (mDownloadsMonitor.getVisibility() == View.VISIBLE && panelStatus && delay > 0) {
                    Dlog.i(TAG, "mDownloadsMonitorManager", "Hide status: Scheduled to hide for " + delay / 1000 + " seconds");
                    mDownloadsMonitorHideTimer = new Timer();
                    TimerTask hideTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs on its own thread, so the view change is posted back
                            // to the UI thread.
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
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // The default is a serialized empty model, so a missing preference parses to a model
            // rather than failing.
            String json = prefs.getString("failed_media", gson.toJson(new FailedMediasModel()));
            FailedMediasModel model = gson.fromJson(json, FailedMediasModel.class);
            boolean isValid = false;
            
            if (model.getFailedMedias() != null) {
                Dlog.i(TAG, "downloadMonitor", "There are " + model.getFailedMedias().size() + " failed medias");
                for (FailDownload item : model.getFailedMedias()) {
                    Dlog.i(TAG, "downloadMonitor", "Failed media ID:" + item.getId());
                    Download download = new Download(item.getTitle(), item.getId(), "", item.getChannel(), item.getSize(), "", item.getStatus(), item.getStatus(), 507L, item.getModification(), false);
                    downloads.add(download);
                    
                    // Once one failed item passes the size check, the remaining items are not
                    // checked again; a single acceptable item is enough to trigger revalidation.
                    if (!isValid) {
                        isValid = FileUtils.INSTANCE.isAcceptableItem(MainActivity.this, item.getSize());
                    }
                }
            } else {
                Dlog.i(TAG, "downloadMonitor", "No failed medias");
            }
            // Runs after the failed entries are added, so the device info includes both live and
            // failed downloads.
            mDeviceInfoModel.update(Utils.getDeviceInfo(MainActivity.this, Utils.isViewShown(mDeviceInfoPanel), downloads), isDeviceInfoForced.get());
            
            // Stale downloads are reset only after the snapshot has been reported.
            if (deleteList.size() > 0) {
                onResetDownloads(deleteList);
            }
            
            if (isValid) {
                validateTopicalScenario();
            }
        }
    };
    
    /**
     * Returning true consumes the editor action in every case.
     */
    private final TextView.OnEditorActionListener mDeviceIdListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (!socket.connected()) {
                setSocketConnection();
            }
            onCheckAuthorizationData(v.getText().toString());
        }
        return true;
    };
    
    private final TextView.OnEditorActionListener mDeviceNameListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            proceedNextByDeviceName(v);
        }
        return true;
    };
    
    private final View.OnClickListener mBtnNextClickListener = new View.OnClickListener() {
        @Override
        
        public void onClick(View v) {
            
            // The visible form decides the step: the device id form checks authorization, and the
            // device name form moves on by name.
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
            // Credentials are sent only when the device is not in the awaiting state.
            onEmitCred();
        }
        // Reached after the id and GUID checks pass, whether or not credentials were sent.
        isSocketReconnecting = false;
    };
    
    private final Emitter.Listener mSocketConnectingCall = args -> Dlog.i(TAG, "mSocketConnectingCall", "Socket: connecting");
    
    private final Emitter.Listener mSocketReconnectAttemptCall = args -> {
        // args[0] is the reconnection attempt number. Every 30th attempt (30, 60, …) rebuilds the
        // connection when the network is up; all other attempts are only logged.
        int value = (int) args[0];
        if (value % 30 != 0) {
            Dlog.i(TAG, "mSocketReconnectAttemptCall", "Socket: reconnection attempt: " + value);
        } else if (Utils.hasInternetConnection(context)) {
            setSocketConnection();
        }
    };
    
    private final Emitter.Listener mSocketReconnectFailedCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketReconnectFailedCall", "Socket: reconnection failed");
            // A failed reconnection starts a new connect attempt right away.
            socket.connect();
        }
    };
    
    private final Emitter.Listener mSocketRefreshCall = args -> {
        Dlog.i(TAG, "mSocketRefreshCall", "Socket: refresh");
        setSocketConnection();
        // After the connection is rebuilt, the connect handling runs directly rather than waiting
        // for a connect event.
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
    
    private final Emitter.Listener mSocketConnectErrorCall = args -> Dlog.w(TAG, "mSocketConnectErrorCall", "Socket: error while establishing connection: " + ((Throwable) args[0]).getCause());
    
    private final Emitter.Listener mSocketConnectTimeoutCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Dlog.w(TAG, "mSocketConnectTimeoutCall", "Socket: connection timeout");
            // A timeout also starts a new connect attempt right away.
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
            
            Object data = args[0];
            
            if (data == null) {
                Dlog.e(TAG, "mSocketGuidCall", "Unable to obtain scenario");
                mDelayHandler.post(mInternalError);
                return;
            }
            String guid;
            
            try {
                guid = ((JSONObject) data).getString("GUID");
            } catch (JSONException e) {
                Dlog.e(TAG, "mSocketGuidCall", "Unable to obtain GUID from payload: " + e.getMessage());
                mDelayHandler.post(mInternalError);
                return;
            }
            
            // A GUID that reads as the text "null" means the device is not authorized, so the
            // login form is shown instead of storing it.
            if ("null".equals(guid)) {
                Dlog.w(TAG, "mSocketGuidCall", "Unable to obtain GUID from payload");
                mDelayHandler.post(mUnauthorized);
                return;
            }
            
            mDelayHandler.post(mHideLoginForm);
            
            Dlog.i(TAG, "mSocketGuidCall", "Storing ixvalin_guid: " + guid);
            // Storing incoming GUID to shared preferences
            Utils.setPreference(context, "ixvalin_guid", guid);
            
            // Corporate devices do not send credentials at this point.
            if (!Utils.isCorporateDevice(context)) {
                onEmitCred();
            }
            
            // From here on, device info updates are sent as forced.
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
        
        String json_ = data.toString();
        
        // The raw payload is stored as the schedule candidate before it is parsed.
        Utils.setPreference(context, "ixvalin_schedule_candidate", json_);
        Dlog.i(TAG, "mSocketContentCall", "Socket event JSON: " + json_);
        
        // Cancels pending fallbacks only after the payload is known to be present.
        mDelayHandler.removeCallbacks(mUnauthorized);
        mDelayHandler.removeCallbacks(mShowIxvalin);
        Scenario scenario = gson.fromJson(json_, Scenario.class);
        
        validateSpaceForPlaylist(scenario);
    };
    
    private final Emitter.Listener mSocketSingleDeviceLimitCall = args -> {
        Dlog.i(TAG, "mSocketSingleDeviceLimitCall", "Socket: single device limit call");
        
        // The player is reset before the limit dialog is shown.
        onReset();
        
        String message = getString(R.string.dialog_default_message_single_device_limit);
        Object data = args[0];
        // When a payload is present, its "message" field replaces the default dialog text.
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
    
    private final Emitter.Listener mSocketMulticastLimitCall = args -> {
        Dlog.i(TAG, "mSocketMulticastLimitCall", "Socket: multicast limit call");
        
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
        onDownloadFallback(gson.fromJson(json, Item.class));
    };
}
