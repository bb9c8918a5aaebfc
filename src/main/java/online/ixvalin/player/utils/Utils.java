/*
 * Static helpers for a media-playing Android app. They check connectivity and cameras, unlock and
 * wake the screen, cancel downloads, install and launch packages, scale a fallback image, classify
 * media and collect a DeviceInfo report. The default SharedPreferences are the main shared store:
 * ixvalin_guid marks a login, ixvalin_corp_id marks a corporate device, and onClearPreferences and
 * onAwaitPreferences clear all or part of it. Installing takes two steps: onInstallPackage streams
 * bytes into an installer session and commits it with the sender from onCreateIntentSender, whose
 * broadcast carries the result later. getDeviceInfo runs the hardware, software, network, Wi-Fi,
 * memory, storage and version collectors in turn on one DeviceInfo, then adds the static boot
 * time.
 */
package online.ixvalin.player.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonElement;

import java.util.TimeZone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import online.ixvalin.player.BuildConfig;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.Channel;
import online.ixvalin.player.entities.DeviceInfo;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.MediaType;
import online.ixvalin.player.entities.Playlist;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.Showtime;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {
  private static final String TAG = Utils.class.getSimpleName();

  /**
   * Public and mutable with no initial value, so it stays null until some code assigns it;
   * getActualAppVersion copies whatever it holds when a report is built.
   */
  public static String actualVersion;

  private static boolean resetPassword;

  /**
   * Approximate boot time as epoch milliseconds, taken once when the class loads. elapsedRealtime
   * counts deep sleep too. Later wall-clock changes are not reflected.
   */
  private static final long deviceTurnOnTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

  /*** NETWORK ***/

  /**
   * Checks if the phone is connected to network
   */
  public static boolean hasInternetConnection(@NonNull final Context context) {
    // Only the active network is checked, and a network that is still connecting counts as
    // connected, so true does not prove a server is reachable; no service or no active network
    // yields false.
    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (Objects.isNull(connectivityManager)) {
      Dlog.w(TAG, "hasInternetConnection", "Unable to get connectivity manager");
      return false;
    }
    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    final boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

    if (!isConnected) {
      Dlog.i(TAG, "hasInternetConnection", "No internet connection");
    }
    return isConnected;
  }

  /**
   * Checks if the phone has camera
   */
  public static boolean hasCamera(@NonNull final Context context) {
    // Both checks must pass, the declared package feature and a non-zero count from the legacy
    // Camera API, so a device that declares a camera but reports none counts as having no camera.
    return context.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        && Camera.getNumberOfCameras() > 0;
  }

  /*** LOCK & UNLOCK ***/

  /**
   * Removes all pending, running and paused downloads
   */
  public static void onCancelDownloads(@NonNull final DownloadManager downloadManager) {
    // The status filter is a bit mask, so OR-ing the three states selects downloads in any of
    // them, while successful and failed entries are left alone.
    final DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
        DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
    // try-with-resources closes the cursor even if remove throws midway; each row is removed by
    // its own id while the cursor is still being read.
    try (final Cursor c = downloadManager.query(query)) {
      while (c.moveToNext()) {
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        Dlog.i(TAG, "onCancelDownloads", "Canceling unfinished download: " + id);
        downloadManager.remove(id);
      }
    }
  }

  /**
   * Forces DEVICE to unlock
   */
  public static void onUnlockScreen(@NonNull final Context context) {
    //Unlock Keyguard
    Dlog.i(TAG, "onUnlockScreen", "Unlocking screen");
    // The keyguard is disabled first and the screen woken second; when a service is missing its
    // step is skipped with a logged error, and the other step still runs.
    final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    if (Objects.nonNull(keyguardManager)) {
      final String LOCK_TAG = "keyguard";
      final KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(LOCK_TAG);
      keyguardLock.disableKeyguard();
    } else {
      Dlog.e(TAG, "onUnlockScreen", "Unable to obtain keyguard manager");
    }

    //Then let's wake up
    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (Objects.nonNull(powerManager)) {
      final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
          // One level only: two levels or'ed together are refused as invalid.
          PowerManager.FULL_WAKE_LOCK
              | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
      // The timed acquire makes the lock release itself after Constants.WAKE_LOCK_TIMEOUT_MS, as
      // no reference is kept to release it by hand.
      wakeLock.acquire(Constants.WAKE_LOCK_TIMEOUT_MS);
    } else {
      Dlog.e(TAG, "onUnlockScreen", "Unable to obtain power manager");
    }
  }

  /*** SYSTEM ***/

  public static void onClearPreferences(@NonNull final Context context) {
    // Clears every key in the default preferences, including ixvalin_guid, so isLoggedIn returns
    // false afterwards; apply() changes memory at once and writes to disk in the background.
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .clear()
        .apply();
  }

  public static void onAwaitPreferences(@NonNull final Context context) {
    // Only schedule and playback keys are cleared, and the await flag is set. Login data such as
    // ixvalin_guid survives, unlike onClearPreferences. apply() writes asynchronously.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .remove("ixvalin_input_id")
        .remove("ixvalin_schedule")
        .remove("ixvalin_alarms")
        .remove("ixvalin_refresh_web")
        .remove("ixvalin_web_playlist")
        .remove("ixvalin_mute_media")
        .putBoolean("ixvalin_await_app", true)
        .apply();
  }

  /**
   * Installs given app
   */
  public static boolean onInstallPackage(@NonNull final Context context,
                                         @NonNull final InputStream inputStream,
                                         @NonNull final String packageName) {
    // Steps run in a fixed order: create and open a session, stream the package bytes into it,
    // fsync, close the streams, then commit. An IOException, SecurityException or
    // IllegalArgumentException on the way abandons the session and returns false.
    Dlog.i(TAG, "onInstallPackage", "Installing package: " + packageName);
    final PackageManager packageManager = context.getPackageManager();
    if (Objects.isNull(packageManager)) {
      Dlog.e(TAG, "onInstallPackage", "Unable to obtain package manager");
      return false;
    }
    final PackageInstaller packageInstaller = packageManager.getPackageInstaller();

    //Create params
    final PackageInstaller.SessionParams sessionParams =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    sessionParams.setAppPackageName(packageName);

    //Create session, write package, commit it
    PackageInstaller.Session session = null;
    try {
      final int id = packageInstaller.createSession(sessionParams);
      session = packageInstaller.openSession(id);
      // Offset 0 and length -1 open one entry of unknown size; the name only labels that entry
      // inside the session.
      final OutputStream packageOutputStream = session.openWrite("BatterySaver", 0, -1);

      // The stream is copied in 64 KiB chunks until read returns -1; counter holds the byte count
      // of each chunk, which may be smaller than the buffer.
      byte[] buffer = new byte[65536];
      int counter;
      while ((counter = inputStream.read(buffer)) != -1) {
        packageOutputStream.write(buffer, 0, counter);
      }
      // fsync comes before the streams are closed so the written bytes are flushed to storage
      // before commit hands the session over.
      session.fsync(packageOutputStream);
      // The caller's stream is closed here on success, so the caller must not reuse it afterwards.
      inputStream.close();
      packageOutputStream.close();

      // commit is asynchronous: true only means the session reached the installer, and the outcome
      // arrives later as a broadcast through the sender built for this session id.
      session.commit(Utils.onCreateIntentSender(context, id));
      session.close();
      return true;
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      Dlog.e(TAG, "onInstallPackage", "Unable to install package: " + e.getMessage());
      // session is still null if createSession or openSession threw, so only a session that was
      // opened is abandoned.
      if (session != null) session.abandon();
      return false;
    }
  }

  /**
   * Launches given package
   */
  public static void onLaunchPackage(@NonNull final Context context, @NonNull final String packageName) {
    // A package without a launchable activity yields no launch intent, and the method then only
    // logs and returns.
    Dlog.i(TAG, "onLaunchPackage", "Launching package: " + packageName);
    final PackageManager packageManager = context.getPackageManager();
    if (Objects.isNull(packageManager)) {
      Dlog.e(TAG, "onLaunchPackage", "Unable to obtain package manager");
      return;
    }
    final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
    if (Objects.isNull(launchIntent)) {
      Dlog.e(TAG, "onLaunchPackage", "Unable to obtain launch intent");
      return;
    }
    context.startActivity(launchIntent);
  }

  /**
   * Builds the completion callback for the commit in onInstallPackage; setPackage limits the
   * broadcast to this app.
   */
  @NonNull
  public static IntentSender onCreateIntentSender(@NonNull final Context context, int sessionId) {
    Dlog.i(TAG, "onCreateIntentSender", "Creating intent sender");
    Intent intent = new Intent("ixvalin.online.intent.action.INSTALL_COMPLETE")
        .setPackage(context.getPackageName());
    // The session id is used as the request code, so each install session gets its own
    // PendingIntent instead of reusing an earlier one. The installer fills the session's status
    // into it, so it stays mutable, and explicit, as a mutable PendingIntent has to be.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
        intent, PendingIntent.FLAG_MUTABLE);

    return pendingIntent.getIntentSender();
  }

  /*** FILE UTILS ***/

  /**
   * Returns scaled fallback file as Drawable
   */
  @Nullable
  public static Drawable getScaledFallback(@NonNull final ContextWrapper contextWrapper,
                                           @Nullable final Item fallback) {
    // The fallback item is resolved to a file in the fallback folder and decoded, downsampled if
    // its longer side reaches 3840 pixels. A downsampled image is then written back over the file.
    // Null comes back when the storage, the item, its file name, the download or the decode is
    // missing.
    final String fallbackName = contextWrapper.getString(R.string.ixvalin_fallback);
    File folder = FileUtils.INSTANCE.getExternalStorage(contextWrapper, fallbackName);
    if (Objects.isNull(folder)) {
      Dlog.e(TAG, "getScaledFallback", "Unable to get access to fallback storage");
      return null;
    }

    //Has any custom fallback been picked?
    if (Objects.isNull(fallback)
        || Objects.isNull(fallback.getMedia())) {
      Dlog.w(TAG, "getScaledFallback", "Custom fallback item hasn't been set yet");
      return null;
    }

    //Has the fallback file been downloaded?
    final String file = fallback.getMedia().getContent();
    // Only the last path segment of the media URL is used, so query strings are ignored and two
    // URLs ending in the same name map to the same local file.
    final Uri uri = Uri.parse(file);
    final String name = uri.getLastPathSegment();
    if (StringUtils.isBlank(name)) {
      Dlog.e(TAG, "getScaledFallback", "Unable to decode fallback file");
      return null;
    }
    File fallbackFile = new File(folder, name);
    String filePath = fallbackFile.getAbsolutePath();
    // The item's media is pointed at the local file before isDownloadedItem checks it, and stays
    // pointed there even when null is returned later.
    fallback.getMedia().setFile(fallbackFile);
    if (!FileUtils.INSTANCE.isDownloadedItem(contextWrapper, fallback)) {
      Dlog.w(TAG, "getScaledFallback", "Fallback item hasn't been downloaded");
      return null;
    }

    //First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are allocated;
    // an unreadable file sets them to -1, giving divider 0 and sample size 1, and the full decode
    // then returns null.
    options.inJustDecodeBounds = true;
    Bitmap bitmap = null;
    try {
      BitmapFactory.decodeFile(filePath, options);

      //Then set divider w/ declared MAX resolution
      int divider = Math.max(options.outWidth, options.outHeight) / 3840;
      // inSampleSize is two raised to the bit length of divider, the smallest power of two above
      // it. 3000 px gives divider 0 and size 1, 5000 gives 1 and size 2, and 8000 gives 2 and size
      // 4, decoding to about 2000 px.
      options.inSampleSize = (int) Math.pow(2.0d, 32 - Integer.numberOfLeadingZeros(divider));
      Dlog.i(TAG, "getScaledFallback", "File " + fallbackFile.getName()
          + " w/ resolution " + options.outWidth + "x" + options.outHeight
          + " and divider: " + options.inSampleSize);

      //Finally, this time perform full decoding with working divider
      options.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(filePath, options);
    } catch (OutOfMemoryError e) {
      Dlog.e(TAG, "getScaledFallback", "Memory error decoding fallback file", e);
    }
    if (Objects.isNull(bitmap)) {
      Dlog.e(TAG, "getScaledFallback", "Unable to decode fallback file");
      return null;
    }

    //Bitmap is ready! Let's rewrite file if needed
    if (options.inSampleSize > 1) {
      try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      } catch (IOException e) {
        Dlog.e(TAG, "getScaledFallback", "Unable to rewrite fallback file", e);
      }
    } else {
      Dlog.i(TAG, "getScaledFallback", "Fallback file was already scaled");
    }

    //Return that bitmap
    return new BitmapDrawable(contextWrapper.getResources(), bitmap);
  }

  /*** MEDIA ***/

  /**
   * Returns request for showing image in default way
   */
  @NonNull
  public static RequestOptions getDefaultRequestOptions(@NonNull final Context context) {
    // Only the error image is set: portrait picks the _v drawable, and every other orientation,
    // including undefined, gets the landscape one.
    final int orientation = context.getResources().getConfiguration().orientation;
    final int drawableID = orientation == Configuration.ORIENTATION_PORTRAIT
        ? R.drawable.wp_black_ixvalin_v
        : R.drawable.wp_black_ixvalin;
    return RequestOptions.errorOf(drawableID);
  }

  /**
   * Converts the item's duration from seconds to milliseconds and never returns less than
   * DEF_ITEM_DURATION_MS. A 12.5 s item gives 12500 when that exceeds the default, while a null
   * item or a duration of 0 gives the default.
   */
  public static long getItemDuration(@Nullable final Item item) {
    if (Objects.isNull(item)) {
      return Constants.DEF_ITEM_DURATION_MS;
    }
    return Math.round(Math.max(
        item.getDuration() * 1000.0F,
        Constants.DEF_ITEM_DURATION_MS));
  }

  /**
   * Determines content type of EXO media stream based on given URL
   */
  public static int getExoStreamContentType(@NonNull final Uri uri) {
    // Only the URL path is examined, so query parameters cannot change the result, and a blank
    // path yields the "other" content type.
    final String path = uri.getPath();
    if (StringUtils.isBlank(path)) {
      return C.CONTENT_TYPE_OTHER;
    }
    // The DASH path marker is tested before the library inference, so such URLs are treated as
    // DASH whatever their path ends with.
    if (StringUtils.contains(path, "/api/manifest/dash")) {
      return C.CONTENT_TYPE_DASH;
    }
    return Util.inferContentType(path);
  }

  /***** OTHER *****/

  @NonNull
  public static Point getDisplayMetrics(@NonNull final Activity activity) {
    // Returns 0x0 when the window manager or display is unavailable; otherwise getRealSize gives
    // the full physical size, including areas under the system bars.
    final Point size = new Point();
    final WindowManager windowManager = activity.getWindowManager();
    if (Objects.isNull(windowManager)) {
      Dlog.w(TAG, "getDisplayMetrics", "Unable to get window manager");
      return size;
    }
    final Display display = windowManager.getDefaultDisplay();
    if (Objects.isNull(display)) {
      Dlog.w(TAG, "getDisplayMetrics", "Unable to get default display");
      return size;
    }
    display.getRealSize(size);
    Dlog.i(TAG, "getDisplayMetrics", "Display: " + size.x + "x" + size.y);
    return size;
  }

  /**
   * Get desired preview metrics
   */
  @NonNull
  public static Point getPreviewMetrics(@NonNull final Activity activity,
                                        @Nullable final View targetView) {
    // A given target view's laid-out size replaces the display size; that size must be non-zero,
    // since a 0x0 size takes the else branch and divides by zero.
    Point preview = getDisplayMetrics(activity);
    int realWidth = preview.x;
    int realHeight = preview.y;
    if (Objects.nonNull(targetView)) {
      realWidth = targetView.getWidth();
      realHeight = targetView.getHeight();
    }

    //Prepare target metrics: 400px wide in landscape, 200px high in portrait
    final Point dimens = new Point();
    // The longer side is fixed and the other scaled by integer division. 1920x1080 gets height
    // DEF_PREVIEW_WIDTH*1080/1920, which is 225 for a width of 400, and 1080x1920 gets width
    // DEF_PREVIEW_HEIGHT*1080/1920, which is 112 for a height of 200. A square takes the else
    // branch.
    if (realWidth > realHeight) {
      int factor = Constants.DEF_PREVIEW_WIDTH * realHeight / realWidth;
      dimens.set(Constants.DEF_PREVIEW_WIDTH, factor);
    } else {
      int factor = Constants.DEF_PREVIEW_HEIGHT * realWidth / realHeight;
      dimens.set(factor, Constants.DEF_PREVIEW_HEIGHT);
    }

    Dlog.i(TAG, "getPreviewMetrics", "Preview: " + dimens.x + "x" + dimens.y);
    return dimens;
  }

  public static int getSPFromInt(final int textSize,
                                 @NonNull final Resources resources) {
    // Converts a size in sp to pixels using the font scale and density of the given resources,
    // truncating toward zero: 14 sp at a scaled density of 2.5 gives 35.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
        resources.getDisplayMetrics());
  }

  @NonNull
  public static DeviceInfo getDeviceInfo(@NonNull final Activity activity,
                                         final boolean isPanel,
                                         @NonNull final Set<Download> downloads) {
    // Each collector writes into the same DeviceInfo, and one that cannot reach its service
    // returns early with its fields unset, so a report can be partial instead of failing.
    Dlog.i(TAG, "getDeviceInfo", "Collecting device info");
    final DeviceInfo deviceInfo = new DeviceInfo();
    getHardwareInfo(activity, deviceInfo);
    getSoftwareInfo(activity, deviceInfo);
    getNetworkInfo(deviceInfo);
    getWiFiInfo(activity, deviceInfo);
    getMemoryInfo(activity, deviceInfo);
    getStorageStats(activity, deviceInfo);
    getActualAppVersion(activity, deviceInfo);
    deviceInfo.setPanel(isPanel);
    deviceInfo.setDownloads(downloads);
    deviceInfo.setSystemCurrentTime(System.currentTimeMillis());
    // deviceTurnOnTime was fixed when this class loaded, so every report from this process carries
    // the same startup time.
    deviceInfo.setSystemStartupDate(deviceTurnOnTime);
    return deviceInfo;
  }

  /**
   * Retrieves hardware info from build environment
   */
  public static void getHardwareInfo(@NonNull final Activity activity,
                                     @NonNull final DeviceInfo deviceInfo) {
    deviceInfo.setBrand(Build.BRAND);
    deviceInfo.setManufacturer(Build.MANUFACTURER);
    deviceInfo.setModel(Build.MODEL);
    deviceInfo.setProduct(Build.PRODUCT);
    deviceInfo.setBoard(Build.BOARD);
    deviceInfo.setDevice(Build.DEVICE);
    deviceInfo.setId(Build.ID);
    deviceInfo.setDisplay(Build.DISPLAY);
    deviceInfo.setHardware(Build.HARDWARE);
    deviceInfo.setFingerprint(Build.FINGERPRINT);
    deviceInfo.setSerial_number(Build.SERIAL);

    // Only the first, most preferred ABI of each list is kept; a device without 32-bit or 64-bit
    // support leaves that field unset.
    if (Build.SUPPORTED_32_BIT_ABIS.length > 0) {
      deviceInfo.setAbi_32(Build.SUPPORTED_32_BIT_ABIS[0]);
    }
    if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
      deviceInfo.setAbi_64(Build.SUPPORTED_64_BIT_ABIS[0]);
    }
  }

  /**
   * Retrieves software info from build environment
   */
  public static void getSoftwareInfo(@NonNull final Activity activity,
                                     @NonNull final DeviceInfo deviceInfo) {
    // App id and version are fixed at build time and are not read from the package manager. The
    // installed version is reported separately through actualVersion.
    deviceInfo.setApp_id(BuildConfig.APPLICATION_ID);
    deviceInfo.setApp_version_code(BuildConfig.VERSION_CODE);
    deviceInfo.setApp_version_name(BuildConfig.VERSION_NAME);

    deviceInfo.setCodename(Build.VERSION.CODENAME);
    deviceInfo.setType(Build.TYPE);
    deviceInfo.setUser(Build.USER);
    deviceInfo.setIncremental(Build.VERSION.INCREMENTAL);
    deviceInfo.setRelease(Build.VERSION.RELEASE);
    deviceInfo.setSdk_int(Build.VERSION.SDK_INT);
    deviceInfo.setHost(Build.HOST);
    deviceInfo.setAndroid_id(Settings.Secure.getString(activity.getContentResolver(),
        Settings.Secure.ANDROID_ID));
    deviceInfo.setBootloader(Build.BOOTLOADER);
    deviceInfo.setTime(Build.TIME);
    deviceInfo.setTags(Build.TAGS);
    deviceInfo.setBase_os(Build.VERSION.BASE_OS);
    deviceInfo.setSecurity_patch(Build.VERSION.SECURITY_PATCH);
  }

  public static void getNetworkInfo(@NonNull final DeviceInfo deviceInfo) {
    // Each address is looked up on its own and an empty string stands for not found, so one
    // missing interface does not affect the other fields.
    deviceInfo.setWlan_mac_address(getMacAddress(SupportedNetworkInterface.WLAN));
    deviceInfo.setEthernet_mac_address(getMacAddress(SupportedNetworkInterface.ETHERNET));
    deviceInfo.setIpv4_address(getIpAddress(true));
    deviceInfo.setIpv6_address(getIpAddress(false));
  }

  /**
   * Retrieves Wi-Fi info from system service
   */
  public static void getWiFiInfo(@NonNull final Activity activity,
                                 @NonNull final DeviceInfo deviceInfo) {
    final WifiManager wifiManager = (WifiManager) activity
        .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (Objects.isNull(wifiManager)) {
      Dlog.w(TAG, "getWiFiInfo", "Unable to obtain Wi-Fi manager");
      return;
    }
    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // Link speed and BSSID are recorded whatever the permissions; the other Wi-Fi fields are
    // filled only when ACCESS_FINE_LOCATION is granted, otherwise they stay unset.
    deviceInfo.setWifi_link_speed_mbps(wifiInfo.getLinkSpeed());
    deviceInfo.setWifi_bssid(wifiInfo.getBSSID());
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    deviceInfo.setWifi_mac_address(wifiInfo.getMacAddress());
    deviceInfo.setWifi_ssid(wifiInfo.getSSID());
    deviceInfo.setWifi_frequency(wifiInfo.getFrequency());
    deviceInfo.setWifi_network_id(wifiInfo.getNetworkId());
    deviceInfo.setWifi_rssi(wifiInfo.getRssi());
    deviceInfo.setWifi_host_address(Formatter.formatIpAddress(wifiInfo.getIpAddress()));
  }

  /**
   * Retrieves memory info from system service
   */
  public static void getMemoryInfo(@NonNull final Activity activity,
                                   @NonNull final DeviceInfo deviceInfo) {
    final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    if (Objects.isNull(activityManager)) {
      Dlog.w(TAG, "getMemoryInfo", "Unable to obtain activity manager");
      return;
    }
    final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    try {
      // Any runtime failure while filling MemoryInfo is logged and leaves all four memory fields
      // unset.
      activityManager.getMemoryInfo(memoryInfo);
      deviceInfo.setAvail_mem(memoryInfo.availMem);
      deviceInfo.setTotal_mem(memoryInfo.totalMem);
      deviceInfo.setThreshold_mem(memoryInfo.threshold);
      deviceInfo.setLow_mem(memoryInfo.lowMemory);
    } catch (RuntimeException e) {
      Dlog.e(TAG, "getMemoryInfo", "Unable to obtain memory info: " + e.getMessage());
    }
  }

  /**
   * Retrieves internal and removable storage stats
   */
  public static void getStorageStats(@NonNull final Context context,
                                     @NonNull final DeviceInfo deviceInfo) {
    // Total internal storage sums the data, system root, /mnt/expand, /odm and /product file
    // systems, skipping each that StatFs rejects. A 50 GB data partition and a 4 GB system one
    // with none of the others give 54 GB. Available internal storage comes from the data partition
    // alone.
    long totalInternalMem = 0L;
    File dataDirectory = Environment.getDataDirectory();
    if (Objects.nonNull(dataDirectory)) {
      try {
        StatFs dataStats = new StatFs(dataDirectory.getPath());
        deviceInfo.setAvail_int_mem(dataStats.getAvailableBytes());
        totalInternalMem += dataStats.getTotalBytes();
      } catch (IllegalArgumentException e) {
        Dlog.w(TAG, "getStorageStats", "Unable to obtain data directory stats: " + e.getMessage());
      }
    }
    try {
      StatFs rootStats = new StatFs(Environment.getRootDirectory().getPath());
      totalInternalMem += rootStats.getTotalBytes();
    } catch (RuntimeException e) {
      Dlog.w(TAG, "getStorageStats", "Unable to obtain root directory stats: " + e.getMessage());
    }
    try {
      StatFs mntStats = new StatFs(new File("/mnt/expand").getPath());
      totalInternalMem += mntStats.getTotalBytes();
    } catch (IllegalArgumentException e) {
      Dlog.w(TAG, "getStorageStats", "Unable to obtain mnt directory stats: " + e.getMessage());
    }
    try {
      StatFs odmStats = new StatFs(new File("/odm").getPath());
      totalInternalMem += odmStats.getTotalBytes();
    } catch (IllegalArgumentException e) {
      Dlog.w(TAG, "getStorageStats", "Unable to obtain odm directory stats: " + e.getMessage());
    }
    try {
      StatFs productStats = new StatFs(new File("/product").getPath());
      totalInternalMem += productStats.getTotalBytes();
    } catch (IllegalArgumentException e) {
      Dlog.w(TAG, "getStorageStats", "Unable to obtain product directory stats: " + e.getMessage());
    }
    deviceInfo.setTotal_int_mem(totalInternalMem);

    // The first app-specific external directory on removable storage supplies the SD figures and
    // ends the loop. Entries can be null for volumes not mounted, and with no removable volume the
    // SD fields stay unset.
    File[] realFilesDir = ContextCompat.getExternalFilesDirs(context, null);
    for (File file : realFilesDir) {
      if (Objects.nonNull(file)) {
        try {
          // isExternalStorageRemovable throws IllegalArgumentException for a path that is not on a
          // known storage volume; the catch is per entry, so the loop moves on to the next
          // directory.
          if (Environment.isExternalStorageRemovable(file)) {
            StatFs fileStats = new StatFs(file.getPath());
            deviceInfo.setAvail_sd_mem(fileStats.getAvailableBytes());
            deviceInfo.setTotal_sd_mem(fileStats.getTotalBytes());
            break;
          }
        } catch (IllegalArgumentException e) {
          Dlog.w(TAG, "getStorageStats", "Unable to obtain removable storage stats: " + e.getMessage());
        }
      }
    }
  }

  public static void getActualAppVersion(@NonNull Context context,
                                         @NonNull final DeviceInfo deviceInfo) {
    deviceInfo.setActual_app_version_name(Utils.actualVersion);
  }

  /**
   * Method to get the MAC address of the given network interface
   */
  @NonNull
  public static String getMacAddress(@NonNull final SupportedNetworkInterface supportedInterface) {
    // Scans the interfaces for the one whose name equals the requested value and formats its
    // hardware address; no match, no hardware address or any exception yields an empty string.
    try {
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        if (ObjectUtils.notEqual(nif.getName(), supportedInterface.getValue())) {
          continue;
        }

        byte[] macBytes = nif.getHardwareAddress();
        if (Objects.isNull(macBytes)) {
          return "";
        }

        StringBuilder macAddress = new StringBuilder();
        for (byte b : macBytes) {
          // Each byte becomes two upper-case hex digits and a colon, and negative bytes are
          // formatted as unsigned: bytes 0A 1B C2 build 0A:1B:C2: before the trailing colon is
          // dropped.
          macAddress.append(String.format("%02X:", b));
        }

        int end = macAddress.length();
        // An empty hardware address leaves the builder empty, and this guard skips the deletion so
        // an empty string is returned.
        if (end > 0) {
          macAddress.deleteCharAt(end - 1);
        }
        return macAddress.toString();
      }
    } catch (Exception e) {
      Dlog.e(TAG, "getMacAddress", "Unable to obtain MAC address", e);
    }
    return "";
  }

  /**
   * Method to get current ip address
   */
  @NonNull
  public static String getIpAddress(boolean isIPv4) {
    // Walks interfaces and their addresses in the order the system lists them and returns the
    // first match, or an empty string when none matches or the lookup throws.
    String hostAddress;
    try {
      final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface networkInterface : networkInterfaces) {
        final List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
        for (InetAddress inetAddress : inetAddresses) {

          //Skip the rest of a loopback interface
          if (inetAddress.isLoopbackAddress()) {
            break;
          }

          hostAddress = inetAddress.getHostAddress();
          // Any non-loopback IPv4 address on any interface qualifies, so with several interfaces
          // up the result depends on their order.
          if (isIPv4 && inetAddress instanceof Inet4Address) {
            return hostAddress;
          }

          // IPv6 addresses qualify only when their text ends with the WLAN interface name, the
          // scope suffix after "%". The result is cut before that "%", so fe80::1%name becomes
          // fe80::1.
          if (!isIPv4 && inetAddress instanceof Inet6Address
              && StringUtils.endsWithAny(hostAddress,
              SupportedNetworkInterface.WLAN.getValue())) {
            return StringUtils.left(hostAddress,
                hostAddress.indexOf("%" + SupportedNetworkInterface.WLAN.getValue()));
          }
        }
      }
    } catch (Exception e) {
      Dlog.e(TAG, "getIpAddress", "Unable to obtain IP address " + e.getMessage());
    }
    return "";
  }

  /*** PREFERENCES ***/

  /**
   * Returns given preference as string
   */
  @Nullable
  public static String getPreference(@NonNull final Context context,
                                     @NonNull final String key,
                                     @NonNull final String defaultValue) {
    // Returns the stored string, or defaultValue when the key is absent, and null only when a
    // NullPointerException is caught; a non-string value under the key throws ClassCastException,
    // which reaches the caller.
    try {
      return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    } catch (NullPointerException e) {
      Dlog.e(TAG, "getPreference", "Unable to get preference + " + key + ": " + e.getMessage());
    }
    return null;
  }

  @NonNull
  public static Set<String> getStringSetPreference(@NonNull final Context context,
                                                   @NonNull final String key,
                                                   @NonNull final Set<String> defaultValues) {
    // The returned set may be the preferences' own instance, so callers copy it before changing
    // it.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getStringSet(key, defaultValues);
  }

  /**
   * Returns given preference as boolean
   */
  public static boolean getBooleanPreference(@NonNull final Context context,
                                             @NonNull final String key,
                                             final boolean fallback) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, fallback);
  }

  /**
   * Returns given preference as long
   */
  public static long getLongPreference(@NonNull final Context context,
                                       @NonNull final String key,
                                       final long defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
  }

  public static void setBooleanPreference(@NonNull final Context context,
                                          @NonNull final String key,
                                          @NonNull final Boolean value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    // value is unboxed here, so a null Boolean throws NullPointerException; apply() writes
    // asynchronously.
    edit.putBoolean(key, value);
    edit.apply();
  }

  /**
   * Resolves a theme attribute to a pixel size and returns 0 when the theme does not define it;
   * complexToDimensionPixelSize rounds, so 56dp at density 2 gives 112 px.
   */
  public static int getDimensionFromAttribute(@NonNull final Context context, int attr) {
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    if (!theme.resolveAttribute(attr, typedValue, true)) {
      return 0;
    }
    return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
  }

  public static void setMonitorPlaylistDuration(@NonNull final AtomicReference<String> monitorDuration,
                                                @Nullable final Showtime activeShowtime) {
    if (Objects.isNull(activeShowtime)) {
      return;
    }
    Playlist activePlaylist = activeShowtime.getPlaylist();
    if (Objects.isNull(activePlaylist)) {
      return;
    }

    long duration = 0L;
    for (Item activeItem : activePlaylist.getMedias()) {
      duration += activeItem.getDuration();
    }

    // Formats whole seconds as hours, minutes and seconds without wrapping hours at a day: 3725
    // gives 01:02:05 and 90000 gives 25:00:00. A null showtime or playlist leaves the reference
    // unchanged.
    String durationRepresentation = String.format("%02d:%02d:%02d",
        (duration / 3600),
        (duration % 3600 / 60),
        (duration % 60));
    Dlog.i(TAG, "setMonitorPlaylistDuration", "Setting monitor duration value: " + durationRepresentation);
    monitorDuration.set(durationRepresentation);
  }

  public static void setMonitorScenarioUpdate(@NonNull final AtomicReference<String> monitorDate,
                                              @Nullable final Scenario activeScenario) {
    if (Objects.isNull(activeScenario)) {
      return;
    }
    // The formatter shared through Constants is set to GMT on every call, which also changes it
    // for any other code using it; the scenario time is then rendered in GMT.
    Constants.INSTANCE.getMONITOR_DATE_FORMAT().setTimeZone(TimeZone.getTimeZone("GMT"));
    String dateRepresentation = Constants.INSTANCE.getMONITOR_DATE_FORMAT()
        .format(activeScenario.getTime());

    Dlog.i(TAG, "setMonitorScenarioUpdate", "Setting monitor date value: " + dateRepresentation);
    monitorDate.set(dateRepresentation);
  }

  public static void setPreference(@NonNull final Context context,
                                   @NonNull final String key,
                                   final Object value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    // Booleans and sets get their typed setters and everything else is cast to String, so another
    // type such as a Long throws ClassCastException and null reaches putString, which removes the
    // key. The set cast is unchecked, so its elements are taken to be strings.
    if (value instanceof Boolean) {
      edit.putBoolean(key, (boolean) value);
    } else if (value instanceof Set) {
      edit.putStringSet(key, (Set<String>) value);
    } else {
      edit.putString(key, (String) value);
    }
    edit.apply();
  }

  public static boolean isAudioEvent(@Nullable final Showtime activeShowtime) {
    if (Objects.isNull(activeShowtime)) {
      return false;
    }
    Playlist activePlaylist = activeShowtime.getPlaylist();
    if (Objects.isNull(activePlaylist)) {
      return false;
    }
    // Returns true as soon as one item is on an audio channel; an empty playlist, or a missing
    // showtime or playlist, gives false.
    for (Item activeItem : activePlaylist.getMedias()) {
      if (Channel.isAudioChannel(activeItem.getChanel())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isDownloadedEvent(@NonNull final ContextWrapper contextWrapper,
                                          @Nullable final Showtime activeShowtime) {
    if (Objects.isNull(activeShowtime)) {
      return false;
    }
    Playlist activePlaylist = activeShowtime.getPlaylist();
    if (Objects.isNull(activePlaylist)) {
      return false;
    }
    // Every item must be downloaded, so an empty playlist counts as downloaded while a missing
    // showtime or playlist does not.
    for (Item activeItem : activePlaylist.getMedias()) {
      if (!FileUtils.INSTANCE.isDownloadedItem(contextWrapper, activeItem)) {
        return false;
      }
    }
    return true;
  }

  /*** CHECKS ***/

  /**
   * Checks if the given json is not null and not json null
   */
  public static boolean isNotNull(@Nullable final JsonElement jsonElement) {
    // Both a missing element and an explicit JSON null count as null here.
    return jsonElement != null && !jsonElement.isJsonNull();
  }

  public static boolean isLoggedIn(@NonNull final Context context) {
    // Logged in means a non-blank ixvalin_guid is stored.
    return StringUtils.isNotBlank(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("ixvalin_guid", ""));
  }

  public static boolean isLoggedOut(@NonNull final Context context) {
    return !isLoggedIn(context);
  }

  /**
   * Checks only this view's own visibility flag, not its parents', so a VISIBLE child of a hidden
   * parent still counts as shown.
   */
  public static boolean isViewShown(@Nullable final View view) {
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  /**
   * True when any item is a web page; an empty list gives false.
   */
  public static boolean isWebPlaylist(@NonNull final List<Item> playlist) {
    for (Item item : playlist) {
      if (MediaType.getMediaType(item) == MediaType.WEB_PAGE) {
        return true;
      }
    }
    return false;
  }

  public static boolean isPlaylistOnStart(@NonNull final Deque<Item> playlist) {
    Dlog.i(TAG, "isPlaylistOnStart", "Checking playlist's position");
    // True when the deque is empty or the first item's sequence does not exceed the last's:
    // sequences 1,2,3 give true, while 3,1,2 give false since 3 > 2. A single item always gives
    // true.
    return playlist.isEmpty()
        || playlist.peekFirst().getSequence() <= playlist.peekLast().getSequence();
  }

  public static boolean isCorporateDevice(@NonNull final Context context) {
    // getPreference can return null, which isNotBlank treats as blank, so a failed read counts as
    // not corporate.
    return StringUtils.isNotBlank(Utils.getPreference(context,
        "ixvalin_corp_id", ""));
  }

  /*** HOME BUTTON ***/

  public static IntentFilter getHomeIntentFilter() {
    // Matches intents that open a home screen: the MAIN action with both the HOME and DEFAULT
    // categories.
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
    intentFilter.addCategory(Intent.CATEGORY_HOME);
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    return intentFilter;
  }

  /*** ACTIVITY ***/

  public static void killProcess() {
    // Ends the current process at once, with no lifecycle callbacks, so pending asynchronous
    // writes from apply() may not reach disk.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
