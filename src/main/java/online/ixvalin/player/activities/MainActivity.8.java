package online.ixvalin.player.activities;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.exoplayer.ExoPlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.AreaType;
import online.ixvalin.player.entities.Channel;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.entities.Event;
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
import online.ixvalin.player.receivers.AlarmReceiver;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.KotlinUtils;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity {

  private static final String TAG = MainActivity.class.getSimpleName();

  // Query for downloads that haven't finished yet
  private final DownloadManager.Query active =
      new DownloadManager.Query().setFilterByStatus(
          DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
              DownloadManager.STATUS_PAUSED);

  /**
   * Static, so one player is shared by every instance of this activity.
   */
  private static ExoPlayer mVisualPlayer;
  protected Context context;
  private AlertDialog mAlertDialog;
  private ConstraintLayout mIxvalinLayout;
  private View mLoginForm;
  private final FileUtils fileUtils = FileUtils.INSTANCE;
  /**
   * Keyed by DownloadManager id; concurrent because it is touched from callbacks and the UI.
   */
  private final Map<Long, Media> mCurrentDownloads = new ConcurrentHashMap<>();
  private final LinkedList<Item> mVisualPlaylist = new LinkedList<>();
  private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();
  MainViewModel mainViewModel = null;
  private final AtomicBoolean isActivityVisible = new AtomicBoolean();
  private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
  private final AtomicBoolean isCleanedIxvalin = new AtomicBoolean();
  private final AtomicBoolean isVisualStarted = new AtomicBoolean();
  private final AtomicBoolean isAudioContent = new AtomicBoolean();

  /**
   * One Gson instance reads and writes the stored scenario and fallback so the custom
   * deserializers apply both ways.
   */
  private final Gson gson = new GsonBuilder().setPrettyPrinting()
      .disableHtmlEscaping().registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
      .registerTypeAdapter(Item.class, new ItemDeserializer()).create();
  /**
   * Created without a Looper, so it binds to the thread that builds the activity.
   */
  private final Handler mDelayHandler = new Handler();
  /**
   * After the storage error toast, the ixvalin is still shown.
   */
  private final Runnable mStorageError = new Runnable() {
    @Override
    public void run() {
      onShowToast(R.string.toast_storage_error, 0);
      mDelayHandler.post(mShowIxvalin);
    }
  };
  private DownloadManager mDownloadManager;
  private long mCurrentPlaylistId;
  private AlarmManager mAlarmManager;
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
      final String str = Uri.parse(url).getPath();
      if (StringUtils.isBlank(str)) {
        Dlog.w(TAG, "onDownloadFallback", "Unable to obtain fallback's download path");
        setDefaultRequestOptions();
      } else {
        final String ffile = Uri.parse(url).getLastPathSegment();
        if (ffile == null || StringUtils.isBlank(ffile)) {
          Dlog.e(TAG, "onDownloadFallback", "Unable to obtain fallback's file name");
          setDefaultRequestOptions();
        } else {

          media.setFile(new File(path,  ffile));

          // obtaining old fallback data from preferences
          final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          // An absent preference gives null here, which takes the not-stored branch below.
          final Item oldImg = gson.fromJson(preferences.getString("ixvalin_fallback", ""), Item.class);

          final boolean sameImg;
          final Long sFallbackId;

          if (oldImg == null) {
            Dlog.i(TAG, "onDownloadFallback", "Previous fallback hasn't been stored");

            sameImg = false;
            sFallbackId = null;
          } else {
            // comparing file name with the previously stored fallback
            final Media sMedia = oldImg.getMedia();
            final String sFallback = Uri.parse(sMedia.getContent()).getLastPathSegment();

            if (sFallback == null || StringUtils.isBlank(sFallback)) {
              Dlog.e(TAG, "onDownloadFallback", "Unable to obtain previous fallback's file name");
              setDefaultRequestOptions();
              return;
            }

            // The previous item's file must be set before isDownloadedItem checks it.
            sMedia.setFile(new File(path, sFallback));

            sameImg = ffile.equals(sFallback);
            sFallbackId = sMedia.getDownloadId();
          }

          // the same fallback that is already downloaded needs nothing more
          if (sameImg && fileUtils.isDownloadedItem(this, oldImg)) {
            Dlog.i(TAG, "onDownloadFallback", "Current fallback has already been stored: " + url);

            return;
          }

          // Looking through unfinished downloads of the DownloadManager
          try(final Cursor cursor = mDownloadManager.query(active)) {
            while (cursor.moveToNext()) {
              final long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
              final String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

              if (ixvalin.equals(description)) {
                // sameImg is true only when a previous fallback was read, so sFallbackId is never
                // null when it is compared with the download id.
                if (sameImg && downloadId == sFallbackId) {
                  Dlog.i(TAG, "onDownloadFallback", "Unfinished fallback download\nID: " + downloadId);

                  return;
                } else {
                  Dlog.i(TAG, "onDownloadFallback", "Removing unfinished fallback download\nID: " + downloadId);

                  mDownloadManager.remove(downloadId);
                  // Only the first unfinished fallback download found is removed.
                  break;
                }
              }
            }
          }

          // actualize it through download manager
          Dlog.i(TAG, "onDownloadFallback", "Actualizing outdated fallback");

          // Clears the fallback directory before the new file is queued into it.
          fileUtils.onDeleteStorageFiles(path);

          try {
            final long downloadId = mDownloadManager.enqueue(
                new DownloadManager.Request(uri).setTitle(getString(R.string.ixvalin_download_fallback, ffile))
                    .setDescription(ixvalin).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, ixvalin, ffile));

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

    final Scenario scenario = gson.fromJson(Utils.getPreference(context, "ixvalin_schedule", ""), Scenario.class);

    if (scenario == null) {
      Dlog.e(TAG, "onResetDownloads", "Unable to obtain current scenario");
    } else {
      boolean modded = false;

      for (final Event parent : scenario.getAreas()) {
        if (AreaType.isBaseAreaType(parent.getArea())) {
          for (final Item child : parent.getPlaylist().getMedias()) {
            if (MediaType.isDownloadableMediaType(child)) {
              final Media peeped = child.getMedia();
              final long downloadId = peeped.getDownloadId();
              // LongSparseArray.get returns null for ids not in the given set, which leaves those
              // downloads untouched.
              final Download download = downloads.get(downloadId); // looking for the download among the given ones

              // canceling the listed download
              if(download != null && mDownloadManager.remove(downloadId) != 0) {
                Dlog.i(TAG, "onResetDownloads", "Download " + downloadId + " has just been canceled");

                mCurrentDownloads.remove(downloadId);
                // Reset to 0 before re-enqueueing, so a failed enqueue leaves the media with no
                // download id.
                peeped.setDownloadId(0L);

                fileUtils.onDeleteFile(download);

                final String rawUri = peeped.getContent();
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

                  peeped.setDownloadId(id);

                  // The old id was dropped from the tracking map above; the new id replaces it so
                  // completion is matched to the same Media.
                  mCurrentDownloads.put(id, peeped);
                  Dlog.i(TAG, "onResetDownloads", "Starting download " + id + ": " + uri);
                } catch (final RuntimeException error) {
                  Dlog.e(TAG, "onResetDownloads", "Unable to start download: " + rawUri, error);
                }

                // Set even when enqueue fails, so the cleared download id is still saved.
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
  private void onHandleTimeDelta(final @NonNull Scenario json) {
    final Date channel = json.getTime();

    if (channel == null) {
      return;
    }

    final Date local = new Date();

    Dlog.i(TAG, "onHandleTimeDelta", "Local time: " + local);

    // Positive when server time is ahead; server 12:00:05 against local 12:00:00 gives 5000 ms.
    final long delta = channel.getTime() - local.getTime();

    // obtaining delta between server time
    // and local device time
    Dlog.i(TAG, "onHandleTimeDelta", "Time delta: " + delta);

    // Stored on the scenario in place as well as in preferences, so a caller that saves the
    // scenario keeps the delta.
    json.setDelta(delta);

    //save time offset (difference between internal device time and server time) to preferences
    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ixvalin_time_delta", delta).apply();
  }

  private void onHandleScenarioAlarms() {
    final Scenario scenario = gson.fromJson(
        Utils.getPreference(context, "ixvalin_schedule", ""),
        Scenario.class);

    onHandleScenarioAlarms(scenario);
  }

  private synchronized void onHandleScenarioAlarms(final Scenario scenario) {
    if (mAlarmManager == null || scenario == null) {
      Dlog.e(TAG, "onHandleScenarioAlarms", "Unable to handle scenario alarms");
    }
    else {
      final Intent intent = new Intent(context, AlarmReceiver.class)
          .setAction("ixvalin.online.intent.action.SCHEDULE");
      // Alarms from the previous save are cancelled before the new set is built, then the saved
      // set is replaced at the end.
      for (final String ID : Utils.getStringSetPreference(context, "ixvalin_alarms", new HashSet<>())) {
        Dlog.i(TAG, "onHandleScenarioAlarms", "Canceling scenario alarm: " + ID);

        // Cancelling needs a PendingIntent with the same component, action and request code as the
        // one set in onHandleEventAlarm; stored IDs are String.valueOf(int), so parseInt reads
        // them back.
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

        // A schedule with no explicit periods still gets alarms from its single derived period.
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
    int i = 0;

    for (final Period period : periods) {
      final Date now = new Date();
      final Date start = period.getStart();
      final Date end = period.getEnd();

      if (!ObjectUtils.allNotNull(start, end)) {
        continue;
      }

      final Date edge1 = new Date(start.getTime());
      final Date edge2 = new Date(end.getTime());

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

      final Date edge1 = new Date(start.getTime());
      final Date edge2 = new Date(end.getTime());

      if (edge2.before(now)) {
        continue;
      }

      // A period already running gets only its end alarm; a future period gets both start and end.
      if (edge1.after(now)) {
        onHandleEventAlarm(IDs, edge1);
      }

      onHandleEventAlarm(IDs, edge2);

      // Only periods not yet ended count toward the limit of two.
      if (++i == 2) {
        // alarms are set for at most two periods
        Dlog.w(TAG, "onHandleEventAlarms", "Event periods alarm limit has been reached");
        break;
      }
    }
  }

  private void onHandleEventAlarm(final @NonNull Set<String> IDs, final @NonNull Date date) {
    // Date.hashCode() folds the millisecond time into an int and serves as the PendingIntent
    // request code, so two alarms at the same instant share one ID and only the first is set.
    final int ID = date.hashCode();

    // Caps the shared ID set at 499 entries; once it is full, later dates get no alarm.
    if (IDs.size() < 499) {
      // add() returns false for a date already in the set, so a duplicate date across events or
      // periods schedules only one alarm.
      if (IDs.add(String.valueOf(ID))) {
        final Intent intent = new Intent(context, AlarmReceiver.class)
            .setAction("ixvalin.online.intent.action.SCHEDULE");

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            ID,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT |
                PendingIntent.FLAG_IMMUTABLE);

       // The ID is already in the set at this point, so it is cancelled on the next rebuild even
       // if no alarm was set.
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

    // Posted to the UI thread so it can be called from any thread; duration 0 is
    // Toast.LENGTH_SHORT.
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

        // Not cancelable, so only the positive button closes it.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
      });
    }
  }

  private void onShowLoginForm() {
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

      onBringBack();
    }
  }

  private void onShowWebPage(final @NonNull Item item) {
    Dlog.i(TAG, "onShowWebPage", "Web page to be shown");

    isVisualStarted.set(true);

    // Image, previous page and visual player are stopped before the page is created, so only one
    // visual plays.
    onClearImage();
    onDestroyWebPage();
    onStopVisualPlayer(false);
    onCreateWebPage(item);
  }

  private void onShowIxvalin() { // Display ixvalin
    isContinueIxvalin.set(false);

    if (Utils.isLoggedOut(context)) {
      onShowLoginForm();
    } else if (!isCleanedIxvalin.get()) {
      Dlog.w(TAG, "onShowIxvalin", "Ixvalin hasn't been cleared");
    } else {
      isCleanedIxvalin.set(false);

      Dlog.i(TAG, "onShowIxvalin", "Ixvalin to be shown");

      onBringBack();

      // A true result stops here, leaving the login form and layout as they are.
      if (onCheckStreamVolume()) {
        return;
      }

      mLoginForm.setVisibility(View.GONE);
      mIxvalinLayout.setVisibility(View.VISIBLE);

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

    if (StringUtils.isBlank(json)) {
      Dlog.i(TAG, "onPreparePlaylists", "Unable to obtain stored scenario");

      onScheduleVisualPlaylist();
      onEmitPlaylistStatus(false);

      mainViewModel.setOverlay("");
    } else {
      final Scenario scenario = gson.fromJson(json, Scenario.class);
      final Showtime showtime = onEvaluateScenario(scenario);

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
          final String str = uri.getPath();

          if (StringUtils.isBlank(str)) {
            Dlog.w(TAG, "onPreparePlaylists", "Unable to obtain media's download path");
          } else {
            final String file = uri.getLastPathSegment();

            if (StringUtils.isBlank(file)) {
              Dlog.e(TAG, "onPreparePlaylists", "Unable to obtain file name");
            } else {
                  try {
                      // Uses the whole URI path, not just the file name; a path of "/media/a.mp4"
                      // resolves to <downloads>/media/a.mp4.
                      final File itemFile = new File(directory, str);
                      Dlog.i(TAG, "onPreparePlaylists", "Setting file for actual item: " + file);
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
          if (fileUtils.isDownloadedItem(this, item)) {
            if (Channel.isAudioChannel(item.getChanel())) {
              // LinkedList.add always returns true, so every downloaded audio item adds its
              // duration.
              if (mAudioPlaylist.add(item)) {
                audio += Utils.getItemDuration(item);
              }
            } else {
              if (MediaType.isHtmlMediaType(item)) {
                final Overlay overlay = new Overlay(item.getMedia().getContent(), "", AreaType.OVERLAY.getName());

                playlist.setOverlay(overlay);

                count += 1;
              } else {
                mVisualPlaylist.add(item);

                visual += Utils.getItemDuration(item);
              }
            }
          }
        }

        // Visual volume is muted below when the showtime carries audio.
        isAudioContent.set(Utils.isAudioEvent(showtime));

        mCurrentPlaylistId = playlist.getId();

        // sorting playlists
        Collections.sort(mVisualPlaylist, null);
        Collections.sort(mAudioPlaylist, null);

        // period of the current showtime
        final Period period = showtime.getPeriod();

        // playlist is ready when every item has been taken into a playlist
        final boolean ready = items.length == mVisualPlaylist.size() + mAudioPlaylist.size() + count;
        final boolean sync = ready && BooleanUtils.toBoolean(scenario.getSync());
        // When ready and a period exists, the period's start must be non-null.
        final long start = ready && period != null ?
            period.getStart().getTime() : 0L;
        final long delta = scenario.getDelta();

        // falling back to default durations
        if (visual == 0) {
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

}
