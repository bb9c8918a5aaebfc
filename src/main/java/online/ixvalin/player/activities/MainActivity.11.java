package online.ixvalin.player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.socket.client.Socket;
import j$.util.concurrent.ConcurrentHashMap;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.RssFeedParser;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.Marquee;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;

    protected Context context;

    private final FileUtils fileUtils = FileUtils.INSTANCE;
    /**
     * A concurrent map, because the fallback drawable is written from task callbacks.
     */
    private final Map<String, Drawable> mIxvalinFallback = new ConcurrentHashMap<>();
    private TextView mDownloadsMonitor;
    private Marquee mIxvalinTicker;
    private PlayerView mIxvalinVideo;
    /**
     * Static, so both players are shared by every instance of this activity.
     */
    private static ExoPlayer mVisualPlayer;
    private static ExoPlayer mAudioPlayer;
    private WebView mIxvalinWebPage;
    private WebView mIxvalinOverlayWebView;
    private FrameLayout mIxvalinOverlayLayout;
    private ConstraintLayout mIxvalinSubLayout;
    private AlertDialog mAlertDialog;
    MainViewModel mainViewModel = null;
    private RequestOptions mRequestOptions;
    private ScheduledExecutorService mVisualScheduler;
    private ScheduledExecutorService mAudioScheduler;
    private ScheduledExecutorService mDownloadsMonitorScheduler;
    private AsyncTask<Void, Void, Drawable> mFallbackScaleTask;
    private AsyncTask<Void, Void, Void> mFallbackCheckTask;
    private AsyncTask<Void, Void, String> mRssFeedParseTask;
    private Socket socket;

    /**
     * These flags are atomic because FallbackCheckTask sets them from a worker thread.
     */
    private final AtomicBoolean isUiModeNormal = new AtomicBoolean();
    private final AtomicBoolean isRestartFallback = new AtomicBoolean();

    /**
     * Scenario and Item JSON go through their custom deserializers, and HTML characters are left
     * unescaped.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();

    private class VideoFrameRetrieverTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... voids) {
            // Runs onRetrieveVideoFrame on the AsyncTask worker thread, not the main thread.
            MainActivity.this.onRetrieveVideoFrame();
            return null;
        }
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
            // When offline, or while a previous parse is still running, no new parse is started.
            // The stored feed is used only if the ticker is not already on screen.
            if (!Utils.hasInternetConnection(context) ||
                    (mRssFeedParseTask != null &&
                            mRssFeedParseTask.getStatus() == AsyncTask.Status.RUNNING)) {
                if (!Utils.isViewShown(mIxvalinTicker)) {
                    String content = ticker.getStripe().getContent();
                    // The stripe content string doubles as the preference key under which
                    // RssFeedParseTask stores the last parsed feed.
                    String rss = Utils.getPreference(context, content, "");
                    if (StringUtils.isBlank(rss)) {
                        Dlog.i(TAG, "RssTickerTask$run", "Unable to obtain prestored RSS feed: " + content);
                        // Returning here skips the postDelayed call at the end of run, so this
                        // task is not posted again.
                        return;
                    }
                    onPrepareTicker(ticker, rss);
                } else {
                    Dlog.i(TAG, "RssTickerTask$run", "RSS ticker has already been set");
                }
            } else {
                mRssFeedParseTask = new RssFeedParseTask(ticker).execute();
            }
            // Reschedules itself with a 15-minute minimum: a refresh of 60_000 ms still waits
            // 900_000 ms, and 1_800_000 ms is used as is. Only this repost keeps the ticker cycle
            // alive, so the early return above ends the cycle.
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
                // A blank result, or text identical to what the shown ticker already displays,
                // returns null. onPostExecute then leaves the ticker untouched.
                if (StringUtils.isBlank(rss) ||
                        (Utils.isViewShown(mIxvalinTicker) &&
                                rss.equals(Utils.getPreference(context, content, "")))) {
                    return null;
                }
                // The feed is stored before returning so that a later offline run can show it
                // without network access.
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
            // Scaling happens off the main thread. A null result makes onPostExecute keep the
            // current fallback.
            return Utils.getScaledFallback(MainActivity.this, item);
        }

        @Override
        protected void onPostExecute(final Drawable drawable) {
            if (drawable == null) {
                return;
            }
            Media media = item.getMedia();
            // Without media there is no file path to key the drawable by, so the current fallback
            // stays.
            if (media == null) {
                return;
            }
            // The map holds at most one entry, the scaled fallback keyed by its media file's
            // absolute path.
            mIxvalinFallback.clear();
            mIxvalinFallback.put(media.getFile().getAbsolutePath(), drawable);
            mRequestOptions = RequestOptions.errorOf(drawable);
            // The restart flag is raised only after the new request options are in place.
            isRestartFallback.set(true);
        }
    }

    private class FallbackCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... voids) {
            if (!fileUtils.isDownloadedItem(
                    MainActivity.this,
                    gson.fromJson(
                            Utils.getPreference(context, "ixvalin_fallback", ""),
                            Item.class)
            )) {
                // This runs on the background thread, which is why the flag it sets is atomic.
                mRequestOptions = Utils.getDefaultRequestOptions(context);
                isRestartFallback.set(true);
            }
            return null;
        }
    }

    private class DeleteOutdatedFilesTask implements Runnable {

        private final String TAG = DeleteOutdatedFilesTask.class.getSimpleName();
        private final Set<File> files;

        private DeleteOutdatedFilesTask(final Set<File> files) {
            this.files = files;
        }

        @Override
        public void run() {
            Dlog.i(TAG, "DeleteOutdatedFilesTask$run", "Executing delete outdated files task");
            // The wall is cleared before its files are moved to the bin, and shown again only
            // after the move.
            onCleanIxvalin();
            fileUtils.moveFilesToBin(files);
            onShowIxvalin();
        }
    }

    private void onPauseVisualPlayer(final boolean hard) {
        mVisualPlayer.pause();
        if (hard) {
            // A hard pause also puts the volume back to full.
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
        // The view is detached from its layout before it is destroyed. The field is nulled so that
        // a second call only logs.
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
        // A non-empty overlay from the view model keeps the overlay WebView alive.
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
        // Removes the WebView container's children after destruction. The field is then nulled so
        // repeated calls return early.
        mIxvalinOverlayLayout.removeAllViews();
        mIxvalinOverlayWebView = null;
    }

    private void onCancelTasks() {
        Dlog.i(TAG, "onCancelTasks", "Canceling async tasks");
        if (mRssFeedParseTask != null) {
            // cancel(true) also interrupts a doInBackground that is already running.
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
        mVisualScheduler.shutdown();
        try {
            Dlog.i(TAG, "onShutdownVisualScheduler", "Awaiting scheduler's termination");
            // Running tasks get up to 100 ms to finish before being forced. The count logged is
            // the number of queued tasks that never started.
            if (!mVisualScheduler.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                Dlog.w(TAG, "onShutdownVisualScheduler", "Shutting scheduler down now: " +
                        mVisualScheduler.shutdownNow().size());
            }
        } catch (InterruptedException e) {
            Dlog.e(TAG, "onShutdownVisualScheduler", "Scheduler termination is interrupted", e);
            mVisualScheduler.shutdownNow();
        }
        // Nulling the field makes a later shutdown call only log and return.
        mVisualScheduler = null;
    }

    private void onShutdownAudioScheduler() {
        Dlog.i(TAG, "onShutdownAudioScheduler", "Shutting audio scheduler down");
        if (mAudioScheduler == null) {
            Dlog.i(TAG, "onShutdownAudioScheduler", "Scheduler wasn't initialized");
            return;
        }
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
        // A null token removes every pending callback and message, including the self-reposting
        // RSS ticker task.
        mDelayHandler.removeCallbacksAndMessages(null);
        mIxvalinHandler.removeCallbacksAndMessages(null);
        mStreamOverlayRestartHandler.removeCallbacksAndMessages(null);
    }

    private void onUnregisterReceivers() {
        Dlog.i(TAG, "onUnregisterReceivers", "Unregistering broadcast receivers");
        // unregisterReceiver throws IllegalArgumentException if this receiver is not currently
        // registered.
        unregisterReceiver(mDownloadWatcher);
        onUnregisterLockScreenWatcher();
    }

    private void onUnregisterLockScreenWatcher() {
        Dlog.i(TAG, "onUnregisterLockScreenWatcher", "Unregistering lock screen watcher");
        // The lock screen watcher is unregistered only in normal UI mode. An
        // IllegalArgumentException from a receiver that was never registered is logged, not
        // thrown.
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
        // Disconnects first, then removes every listener from the socket.
        socket.disconnect();
        socket.off();
    }

    private void onCancelAlertDialog() {
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            Dlog.i(TAG, "onCancelAlertDialog", "Alert dialog isn't currently showing");
            return;
        }
        Dlog.i(TAG, "onCancelAlertDialog", "Canceling alert dialog");
        mAlertDialog.cancel();
        // Nulling the field makes the next cancel call a no-op.
        mAlertDialog = null;
    }

    private final BroadcastReceiver mDownloadWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            MainActivity.this.doDownloadWatcherAction(intent);
        }
    };

    private final BroadcastReceiver mLockScreenWatcher = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Dlog.i(TAG, "mLockScreenWatcher$onReceive", "Screen has just been off");
            // On screen off, the screen is unlocked and the activity is brought back to the front.
            Utils.onUnlockScreen(context);
            MainActivity.this.onBringBack();
        }
    };

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * activity.
     */
    private final Handler mDelayHandler = new Handler();
    final private Handler mIxvalinHandler = new Handler();
    private final Handler mStreamOverlayRestartHandler = new Handler();

    private void onCheckPopUpWindowPermission() {

    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
