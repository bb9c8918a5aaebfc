package online.ixvalin.player.activities;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import j$.util.Objects;
import j$.util.concurrent.ConcurrentHashMap;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.AreaType;
import online.ixvalin.player.entities.Event;
import online.ixvalin.player.entities.FailDownload;
import online.ixvalin.player.entities.FailedMediasModel;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Media;
import online.ixvalin.player.entities.MediaType;
import online.ixvalin.player.entities.Playlist;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.entities.Showtime;
import online.ixvalin.player.entities.Stripe;
import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.network.ApiHelper;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.FileUtils;
import online.ixvalin.player.utils.RssFeedParser;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String FAILED_MEDIA = "failed_media";
    private static final String FAILED_MEDIA_IDS = "failed_media_ids";
    private static final String COMMITED_SIZE_KEY = "commitedSize";


    private final FileUtils fileUtils = FileUtils.INSTANCE;

    @Nullable
    private ConstraintLayout mIxvalinLayout;

    private DownloadManager mDownloadManager;
    private final Map<Long, Media> mCurrentDownloads = new ConcurrentHashMap<>();

    /**
     * The status filter is a bitmask, so this matches any download not yet successful: paused,
     * pending, running or failed.
     */
    private final DownloadManager.Query unsuccessful = new DownloadManager.Query().setFilterByStatus(
            DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_FAILED);

    protected Context context;

    MainViewModel mainViewModel = null;

    private final AtomicReference<String> mMonitorPlaylistDuration = new AtomicReference<>("00:00:00");
    private final AtomicReference<String> mMonitorScenarioUpdate = new AtomicReference<>("");


    private final AtomicBoolean isContinueIxvalin = new AtomicBoolean();
    private final AtomicBoolean isWebLoaded = new AtomicBoolean();

    private final AtomicBoolean isAudioContent = new AtomicBoolean();

    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();

    private final Gson gson = new GsonBuilder().setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();

    private final Handler mDelayHandler = new Handler();

    /**
     * Storage failure still shows the ixvalin, using whatever content is already present.
     */
    private final Runnable mStorageError = new Runnable()
    {
        @Override
        public void run()
        {
            onShowToast(R.string.toast_storage_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    private final Runnable mShowIxvalin = this::onShowIxvalin;

    /**
     * Restart always cleans before showing, so the old views are gone before new ones are built.
     */
    private final Runnable mRestartIxvalin = () -> {
        Dlog.i(TAG, "mRestartIxvalin", "Restarting Ixvalin");
        onCleanIxvalin();
        onShowIxvalin();
    };

    private final Runnable mMuteVideo = () -> {
        Dlog.i(TAG, "mMuteVideo", "Muting video");
        mVisualPlayer.setVolume(0.0F);
    };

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
            fileUtils.moveFilesToBin(files);
            onShowIxvalin();
        }
    }

    /**
     * Reconciles the device with a new scenario: refreshes RSS caches, keeps or cancels unfinished
     * downloads, assigns a file and download id to each media item, starts missing downloads,
     * stores the scenario and finally schedules a restart, cleanup or show. It is synchronized, so
     * two scenarios are never reconciled at the same time.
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
        onHandleTimeDelta(actualScenario);

        Dlog.i(TAG, "onDownloadMediaFiles", "Handling scenario alarms");
        onHandleScenarioAlarms(actualScenario);

        Dlog.i(TAG, "onDownloadMediaFiles", "Collecting actual playlists items and storing RSS feeds");

        final List<Item> actualItems = new ArrayList<>();
        final Set<String> cachedAddresses = new HashSet<>();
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

                    // Set.add returns false for a repeated address, so a feed shared by several
                    // stripes is fetched only once per call.
                    if (cachedAddresses.add(address)) {
                        // Feeds are fetched and stored off this thread, so they can be written
                        // after the cleanup below. That cleanup keeps every address in
                        // cachedAddresses, so those writes are not removed.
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
        final Map<String, Long> revalidNumDid = new HashMap<>();
        final Map<Long, File> revalidDidFiles = new HashMap<>();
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
                // Downloads described with the fallback string are left alone. They are neither
                // removed nor have their files deleted.
                if (fallback.equals(title)) {
                    Dlog.i(TAG, "onDownloadMediaFiles", "Download is fallback");
                } else {
                    // A blank local URI becomes an empty path, so a File with an empty name is
                    // still queued for deletion.
                    file = StringUtils.isBlank(file) ? "" : Uri.parse(file).getPath();
                    revalidDidFiles.put(id, new File(StringUtils.isBlank(file) ? "" : file));
                    String path = Uri.parse(uri).getPath();
                    boolean remove = true;
                    if (StringUtils.isNotBlank(path)) {
                        for (Item actualItem : actualItems) {
                            Media actualMedia = actualItem.getMedia();
                            if (actualMedia == null) continue;
                            Uri mediaUri = Uri.parse(actualMedia.getContent());
                            // Matching uses only the URI path, ignoring host and query. Every item
                            // with that path gets this id, and if several downloads share a path,
                            // the last one found stays in revalidNumDid.
                            if (path.equals(mediaUri.getPath())) {
                                actualMedia.setDownloadId(id);
                                revalidNumDid.put(path, id);
                                remove = false;
                            }
                        }
                    }
                    if (remove) {
                        // Unfinished downloads that no current item references are cancelled.
                        mDownloadManager.remove(id);
                    }
                    Dlog.i(TAG, "onDownloadMediaFiles", "Cancel status: " + remove);
                }
            }
        }

        Dlog.i(TAG, "onDownloadMediaFiles", "Deleting files related to canceled downloads");
        // Removing the reused ids leaves only cancelled downloads, so only their partial files are
        // deleted. Example: unfinished ids 5 and 7 with 7 reused deletes only the file of 5.
        revalidDidFiles.keySet().removeAll(revalidNumDid.values());
        fileUtils.onDeleteFiles(revalidDidFiles.values());

        Dlog.i(TAG, "onDownloadMediaFiles", "Collecting outdated playlists items");
        final List<Item> outdatedItems = new ArrayList<>();
        // The scenario saved by the previous call. When nothing usable is stored, outdatedScenario
        // is null and no outdated items are collected. It must be read before the new scenario is
        // saved below, because the comparison near the end relies on it.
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
        // Rebuilt from scratch on every call. Only media with a known non-zero download id are put
        // back.
        mCurrentDownloads.clear();

        long commitedSize = PreferenceManager.getDefaultSharedPreferences(context).getLong(COMMITED_SIZE_KEY, 0);

        for (Item actualItem : actualItems) {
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

            File file = new File(downloadDirectory, actualFileName);
            // A copy found in the bin takes precedence over the plain path. It is registered with
            // DownloadManager below instead of being downloaded again.
            File fileFromBin = FileUtils.INSTANCE.restoreFileFromBin(actualFileName, downloadDirectory);
            if (fileFromBin != null) {
                file = fileFromBin;
            }

            Dlog.i(TAG, "onDownloadMediaFiles", "Setting file for actual item: " + actualFileName);
            actualMedia.setFile(file);
            requiredFiles.add(file);

            Long mediaDid = revalidNumDid.get(mediaPath);


            // A download still in progress for this path is reused, and its size counts toward the
            // committed total.
            if (mediaDid != null && mediaDid != 0L) {
                Dlog.i(TAG, "onDownloadMediaFiles", "File " + actualFileName + " has already been downloading: " + mediaDid);
                actualMedia.setDownloadId(mediaDid);
                commitedSize += actualMedia.getSize();
                mCurrentDownloads.put(mediaDid, actualMedia);
                continue;
            } else if (file.exists() && fileFromBin == null) {
                for (Item outdatedItem : outdatedItems) {
                    Media outdatedMedia = outdatedItem.getMedia();
                    if (outdatedMedia == null) continue;
                    mediaDid = outdatedMedia.getDownloadId();
                    Uri outdatedMediaUri = Uri.parse(outdatedMedia.getContent());
                    final String outdatedFileName = outdatedMediaUri.getLastPathSegment();
                    if (actualFileName.equals(outdatedFileName) && mediaDid != 0L) {
                        Dlog.i(TAG, "onDownloadMediaFiles", "File " + actualFileName + " has already been downloaded: " + mediaDid);
                        actualMedia.setDownloadId(mediaDid);
                        mCurrentDownloads.put(mediaDid, actualMedia);
                        break;
                    }
                }
                continue;
            }
            ApiHelper.updateUserAgentData(this);

            // The running committed total is persisted before the acceptability check, so it also
            // covers items rejected below.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(COMMITED_SIZE_KEY, commitedSize)
                    .commit();

            // Defaults to a serialized empty model so fromJson always gets JSON to parse.
            String jsonSerializeFailedMedias = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(FAILED_MEDIA, gson.toJson(new FailedMediasModel()));


            FailedMediasModel failedMediasModel = gson.fromJson(jsonSerializeFailedMedias,
                    FailedMediasModel.class);

            Dlog.i(TAG, "onDownloadMediaFiles", "GUID Download files -> user-agent: " + ApiHelper.provideUserAgentInfo());

            // Media the device can't accept is skipped and recorded as failed with code 507.

            Set<String> failedMediaIds = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(FAILED_MEDIA_IDS, new HashSet<>());

            // Rejected media is recorded once per media id, with code 507 and the current time. An
            // existing record is not updated.
            if (!fileUtils.isMediaAcceptable(actualItem.getMedia(), this)) {

                if (failedMediasModel == null || failedMediasModel.getFailedMedias() == null) {
                    ArrayList<FailDownload> list = new ArrayList<>();
                    failedMediasModel = new FailedMediasModel(list);
                }

                boolean exist = false;

                // Cannot be null here, because a missing list was replaced just above.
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

            // An accepted item loses any earlier failure mark, and its size is added to the
            // committed total.
            failedMediaIds.remove("" + actualItem.getMedia().getId());

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(COMMITED_SIZE_KEY, commitedSize + actualItem.getMedia().getSize())
                    .putStringSet(FAILED_MEDIA_IDS, failedMediaIds)
                    .commit();

            // Drops the stored failure record for this media, if present.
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


                Long didNum_;

                if (fileFromBin != null) {
                    didNum_ = FileUtils.INSTANCE.registerFileInDownloadManager(mDownloadManager, actualFileName, fileFromBin);
                    Dlog.i(TAG, "onDownloadMediaFiles", "Successfully restored and registered in DownloadManager, file " + actualFileName);
                } else {
                    // The description is the item's channel. That is the column compared with the
                    // fallback string on later calls.
                    didNum_ = mDownloadManager.enqueue(new DownloadManager.Request(mediaUri)
                            .setTitle(getString(R.string.ixvalin_download_media, actualFileName))
                            .setDescription(actualItem.getChanel())
                            .addRequestHeader("User-Agent", ApiHelper.provideUserAgentInfo())
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, actualFileName));
                    Dlog.i(TAG, "onDownloadMediaFiles", "Starting download " + didNum_ + ": " + mediaUri);
                }

                // Bookkeeping happens only after a successful enqueue or registration. On a
                // RuntimeException the item keeps no new id, but its file stays in requiredFiles,
                // so it is not moved to the bin.
                actualMedia.setDownloadId(didNum_);
                newDownloads.put(file, didNum_);
                revalidNumDid.put(mediaPath, didNum_);
                mCurrentDownloads.put(didNum_, actualMedia);
            } catch (RuntimeException exception) {
                Dlog.e(TAG, "onDownloadMediaFiles", "Unable to start download: " + mediaPath, exception);
            }

        }

        // Evaluated only after every media has its file and download id set.
        final Showtime showtime = onEvaluateScenario(actualScenario);
        mainViewModel.resolvePlaylist(showtime);

        Utils.setMonitorPlaylistDuration(mMonitorPlaylistDuration, showtime);
        Utils.setMonitorScenarioUpdate(mMonitorScenarioUpdate, actualScenario);
        String serial = gson.toJson(actualScenario, Scenario.class);
        Utils.setPreference(context, "ixvalin_schedule", serial);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("ixvalin_schedule_candidate")
                .apply();

        // Audio content mutes the visual player. The flag is never cleared in this method.
        if (Utils.isAudioEvent(showtime)) {
            isAudioContent.set(true);
            mDelayHandler.post(mMuteVideo);
        }


        onEmitPlaylistStatus(Utils.isDownloadedEvent(this, showtime));

        Dlog.i(TAG, "onDownloadMediaFiles", "Actualizing outdated files");
        boolean isShowIxvalin = true;

        final Set<File> outdatedFiles = new HashSet<>();
        // listFiles returns null if the directory cannot be read. That case is treated the same as
        // an empty directory.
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

        boolean refreshWeb = sp.getBoolean("ixvalin_refresh_web", true);
        boolean diff = ObjectUtils.notEqual(outdatedScenario, actualScenario);
        Dlog.i(TAG, "onDownloadMediaFiles", "mNewDownloads" + newDownloads.isEmpty() + "isShowIxvalin" + isShowIxvalin + "refresh" + refreshWeb + ", diff: " + diff);
        // && binds tighter than ||. A restart needs no new downloads and no pending delete task,
        // plus either a web refresh still pending or a changed scenario.
        if (newDownloads.isEmpty() && isShowIxvalin && (!isWebLoaded.get() && refreshWeb || diff)) {
            mDelayHandler.post(mRestartIxvalin);
            isShowIxvalin = false;
        }

        // Shown only when neither a restart nor a delete task was posted, and either continuation
        // is flagged or the layout is not on screen.
        if (isShowIxvalin && (isContinueIxvalin.get() || !Utils.isViewShown(mIxvalinLayout))) {
            mDelayHandler.post(mShowIxvalin);
        }

        // The web refresh flag defaults to true when absent and is cleared after the first pass.
        Utils.setPreference(context, "ixvalin_refresh_web", false);
        isWebLoaded.set(false);

        isDeviceInfoForced.set(true);
    }
}
