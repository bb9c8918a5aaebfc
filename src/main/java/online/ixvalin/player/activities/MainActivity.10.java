package online.ixvalin.player.activities;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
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

import io.sentry.SentryLevel;

import j$.util.Objects;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.DeviceInfo;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.MediaType;
import online.ixvalin.player.model.ScreenshotModel;
import online.ixvalin.player.player.PlayerUtil;
import online.ixvalin.player.utils.DateTimeUtilsKt;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.ScreenshotUtils;
import online.ixvalin.player.utils.SentryErrorHandler;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.CustomImageView;
import online.ixvalin.player.views.DownloadItem;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity {
  private static final String TAG = MainActivity.class.getSimpleName();
  protected Context context;
  private final LinkedList<Item> mVisualPlaylist = new LinkedList<>();
  private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();
  private final Set<Long> mFailedVideo = new ConcurrentSkipListSet<>();
  private final Set<Long> mFailedAudio = new ConcurrentSkipListSet<>();
  private PlayerView mIxvalinVideo;
  private FrameLayout mDeviceInfoPanel;
  private WebView mIxvalinOverlayWebView;
  private CustomImageView mIxvalinImage;
  private long mCurrentPlaylistId;

  private long mCurrentVideoId;
  private long mCurrentAudioId;
  private static ExoPlayer mVisualPlayer;
  private static ExoPlayer mAudioPlayer;
  private DeviceInfoModel mDeviceInfoModel;
  private RequestOptions mRequestOptions;
  private String mCurrentVideoPath;
  private String currentOverlayData = null;
  private ComponentName component;
  private Pair<Long, Long> startTimeShowImage; // first - media id, second - start time
  MainViewModel mainViewModel = null;
  private final AtomicBoolean isActivityVisible = new AtomicBoolean();
  private final AtomicBoolean isRestartFallback = new AtomicBoolean();
  private final AtomicBoolean isRestartVisual = new AtomicBoolean();
  private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
  private final AtomicBoolean isCleanedIxvalin = new AtomicBoolean();
  private final AtomicBoolean isVisualStarted = new AtomicBoolean();
  private final AtomicBoolean isAudioStarted = new AtomicBoolean();
  private final AtomicBoolean isVisualSynced = new AtomicBoolean();
  private final AtomicBoolean isAudioSynced = new AtomicBoolean();
  private final AtomicBoolean isAudioContent = new AtomicBoolean();
  private final Handler mIxvalinHandler = new Handler();
  private final Handler mStreamOverlayRestartHandler = new Handler();
  private final Runnable mDispatchAsyncVisual = this::onDispatchAsyncVisualItem;

  private void onPrepareImage(final Item item) {
    Dlog.i(TAG, "onPrepareImage", "Preparing image");
    isVisualStarted.set(true);
    isRestartFallback.set(false);
    onDestroyWebPage();
    mIxvalinImage.setVisibility(View.VISIBLE);

    // The current drawable is the placeholder, so the previous image stays on screen until the new
    // one is ready.
    Drawable drawable = mIxvalinImage.getDrawable();

    Glide.with(context)
        .load(MediaType.isImageMediaType(item) ? item.getMedia().getFile() : null)
        .placeholder(drawable)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
            // A null model comes from loading null when the item is not an image media type.
            // Returning false lets Glide show the fallback from the request options.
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

            // The video is stopped only once the image is ready, so there is no blank gap. Passing
            // false keeps the current volume.
            onStopVisualPlayer(false);
            mIxvalinVideo.getVideoSurfaceView().setVisibility(View.GONE);
            // A null item stores media id 0, which onClearImage treats as nothing to report.
            if (item != null) {
              startTimeShowImage = new Pair<Long,Long> (item.getMedia().getId(), System.currentTimeMillis());
            } else {
              startTimeShowImage = new Pair<>(0L, 0L);
            }
            return false;
          }
        })
        .apply(mRequestOptions)
        .into(mIxvalinImage);
    // Audit info is updated when the request is issued, not when the image finishes loading.
    if(item!=null){
      onUpdateAuditInfo(item);
    }
  }

  private void onPrepareLocal(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareLocal", "Preparing local video");

    mCurrentVideoId = item.getMedia().getId();
    Dlog.i(TAG, "onPrepareLocal", "Current Video ID: " + mCurrentVideoId);

    // Clearing the failed mark gives a previously failed video another try. The failure path adds
    // it back.
    mFailedVideo.remove(mCurrentVideoId);
    onPrepareVideo(Uri.fromFile(item.getMedia().getFile()), item);
  }

  private void onPrepareStream(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareStream", "Preparing stream video");

    // When offline the stream is skipped without changing mCurrentVideoId or dispatching another
    // item.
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
    isVisualStarted.set(true);
    onDestroyWebPage();
    onPrepareVisualPlayer(source, item);
  }

  private void onPrepareAudio(final @NonNull Item item) {
    Dlog.i(TAG, "onPrepareAudio", "Preparing audio");
    isAudioStarted.set(true);
    mCurrentAudioId = item.getMedia().getId();

    mFailedAudio.remove(mCurrentAudioId);
    onPrepareAudioPlayer(Uri.fromFile(item.getMedia().getFile()), item);
  }

  @SuppressLint("UnsafeOptInUsageError")
  private void onPrepareVisualPlayer(final @NonNull Uri source, Item item) {
    Dlog.i(TAG, "onPrepareVisualPlayer", "Preparing visual player");

    try {
      // Stopping first ends the previous source before the new one is set.
      mVisualPlayer.stop();

      // A failed setMediaSource is only logged, and prepare still runs on whatever source the
      // player holds.
      try {
      mVisualPlayer.setMediaSource(PlayerUtil.INSTANCE.getVisualMediaSource(source));
      }
      catch (IllegalStateException e) {
        Dlog.e(TAG, "onPrepareVisualPlayer", "Unable to set media source: " + e.getMessage());
      }

      mVisualPlayer.prepare();
      mCurrentVideoPath = source.getPath();

      onUpdateAuditInfo(item);
    } catch (RuntimeException e) {
      Dlog.e(TAG, "onPrepareVisualPlayer", "Unable to prepare visual player: " + e.getMessage());

      // mCurrentVideoId was set by onPrepareLocal or onPrepareStream, so the item being prepared
      // is the one marked failed.
      mFailedVideo.add(mCurrentVideoId);

      if (isVisualSynced.get()) {
        onDispatchFallback();
      } else {
        // The failed set holds each id only once, so equal sizes mean every playlist item has
        // failed. For example, 3 items and 3 failed ids: pending async dispatch is dropped and the
        // fallback is posted. Otherwise the next item is tried.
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
        Log.e("mddddd", "onPrepareAudioPlayer");
        mainViewModel.addRecord(item.getMedia().getId(), mCurrentPlaylistId, Utils.getItemDuration(item));
      }
      onUpdateAuditInfo(item);
    } catch (RuntimeException e) {
      Dlog.e(TAG, "onPrepareAudioPlayer", "Unable to prepare audio player: " + e.getMessage());

      mFailedAudio.add(mCurrentAudioId);

      // Audio advances only when unsynced and at least one item has not failed. Otherwise it stays
      // stopped.
      if (!isAudioSynced.get() && mAudioPlaylist.size() > mFailedAudio.size()) {
        onDispatchAsyncAudioItem();
      }
    }
  }

  private void onPreparePreview(final @Nullable ScreenshotModel screenshotModel) {
    // Below Android 8, while video is shown, the frame is composed by hand instead of going
    // through ScreenshotUtils.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O //android 8
        && Utils.isViewShown(mIxvalinVideo)) {
      Dlog.i(TAG, "onPreparePreview", "Starting video frame retriever task");
      new VideoFrameRetrieverTask().execute();
      return;
    }

    ScreenshotUtils.onPreparePreview(this, mIxvalinHandler, bitmap -> {
      if (bitmap != null) {
        if (screenshotModel != null) {
          onDeliverPreview(bitmap, screenshotModel);
        } else {
          onDeliverPreview(null, bitmap);
        }
      } else {
        // A missing bitmap still emits an empty preview, so every request gets an answer.
        onEmitPreview("");
      }
      return Unit.INSTANCE;
    });
  }

  private void onDeliverPreview(final @Nullable View source, final @NonNull Bitmap bitmap) {
    Dlog.i(TAG, "onDeliverPreview", "Delivering preview screenshot");

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    // The preview is a JPEG at quality 90 wrapped in a base64 data URI.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
    onEmitPreview("data:image;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));

    // The bitmap is recycled here, so callers must not use it after this call.
    bitmap.recycle();
  }

  /**
   * The task only hands off to the UI thread, where the views and the player are read.
   */
  private class VideoFrameRetrieverTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void ...voids) {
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
          // This cast needs the player view to use a TextureView surface. Any other surface
          // throws, and the catch below answers with an empty preview.
          TextureView videoSurfaceView = (TextureView) mIxvalinVideo.getVideoSurfaceView();
          if(videoSurfaceView != null) {
            video = videoSurfaceView.getBitmap();
          }

        }


        Point screenSize = Utils.getDisplayMetrics(MainActivity.this);
        // Full display size at 4 bytes per pixel: 1920x1080 needs 8,294,400 bytes.
        Bitmap result = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        Rect videoCoordinates = null;
        Canvas canvas = new Canvas(result);

        // The video frame is scaled into the bounds of the aspect ratio layout, so letterboxing
        // matches the screen.
        if(mIxvalinVideo.getChildCount()>0){
          if(mIxvalinVideo.getChildAt(0) instanceof AspectRatioFrameLayout){
            videoCoordinates = new Rect();
            AspectRatioFrameLayout videoView = (AspectRatioFrameLayout)mIxvalinVideo.getChildAt(0);
            videoCoordinates.left = videoView.getLeft();
            videoCoordinates.right = videoView.getRight();
            videoCoordinates.top = videoView.getTop();
            videoCoordinates.bottom = videoView.getBottom();
          }
        }
        // The draw order of image, video, overlay web page and info panel follows the on-screen
        // stacking. Later layers cover earlier ones.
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
        // Only the video frame is recycled here. The composed result is recycled by
        // onDeliverPreview.
        if (video != null) {
          video.recycle();
        }
      }
    });
  }


  private void onPrepareDeviceInfoPanel(boolean renew) {
    // A hidden panel is not refreshed at all.
    if (!Utils.isViewShown(mDeviceInfoPanel)) {
      return;
    }

    Dlog.i(TAG, "onPrepareDeviceInfoPanel", "Preparing device info panel");

    // Renewing inflates the layout for the current orientation. This is needed after a rotation.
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

    // Device info may not have arrived yet, and then only the input id and screen size are shown.
    // Byte counts below are divided by 1073741824 (2^30), so 34359738368 bytes shows as 32.
    DeviceInfo device = mDeviceInfoModel.getInfo().getValue();

    if (device == null) {
      return;
    }

    ((TextView) findViewById(R.id.device_info_player_version)).setText(device.getApp_version_name());
    ((TextView) findViewById(R.id.device_info_device_model)).setText(device.getModel());
    ((TextView) findViewById(R.id.device_info_device_os)).setText(device.getOs());
    ((TextView) findViewById(R.id.device_info_os_version)).setText(device.getRelease());
    ((TextView) findViewById(R.id.device_info_storage_capacity)).setText(getString(R.string.device_info_capacity, ((device.getTotal_int_mem() + device.getTotal_sd_mem()) / 1073741824f)));
    ((TextView) findViewById(R.id.device_info_free_storage_space)).setText(getString(R.string.device_info_capacity, ((device.getAvail_int_mem() + device.getAvail_sd_mem()) / 1073741824f)));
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


    LinearLayout downloads = findViewById(R.id.device_info_panel_downloads_area);

    // Old rows are removed first, so repeated refreshes do not duplicate downloads.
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
    // An activity that is already visible is not relaunched.
    if (isActivityVisible.get()) {
      return;
    }

    Dlog.i(TAG, "onBringBack", "Bringing " + TAG + " back");

    try {
      // FLAG_ACTIVITY_NEW_TASK allows the launch from a context that is not an activity.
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

    // Tasks, schedulers and queued callbacks are stopped before the playlists are cleared, so
    // nothing queued runs against emptied state.
    onCancelTasks();
    onShutdownVisualScheduler();
    onShutdownAudioScheduler();

    mIxvalinHandler.removeCallbacksAndMessages(null);
    mStreamOverlayRestartHandler.removeCallbacksAndMessages(null);

    mVisualPlaylist.clear();
    mAudioPlaylist.clear();

    mFailedVideo.clear();
    mFailedAudio.clear();
    currentOverlayData = null;

    // Because the playlist id is zeroed before onClearImage runs, the image showing at cleaning
    // time adds no report record.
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
    if(!Objects.equals(mCurrentPlaylistId, 0L)) {
      if (startTimeShowImage != null && startTimeShowImage.first != 0) {
        long endTime = System.currentTimeMillis() / 1000;
        mainViewModel.addRecordToReport(startTimeShowImage.first, mCurrentPlaylistId, startTimeShowImage.second , endTime);
      }
    }

    mIxvalinImage.setVisibility(View.GONE);
    Glide.with(context)
        .clear(mIxvalinImage);
    // Clearing the start time makes the next image begin its own timing.
    startTimeShowImage=null;
  }

  @OptIn(markerClass = UnstableApi.class)
  private void onStopVisualPlayer(boolean reset) {
    Dlog.i(TAG, "Stopping visual player", "Stopping visual player");
    // Clearing the path means no video is treated as current after stopping.
    mCurrentVideoPath = null;

    mVisualPlayer.stop();

    // A reset restores full volume. Image transitions pass false and keep the volume as it is.
    if (reset) {
      mVisualPlayer.setVolume(1.0f);
    }
    mIxvalinVideo.setVisibility(View.GONE);
  }

}
