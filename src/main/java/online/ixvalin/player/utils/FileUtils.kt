/*
 * Manages the app's files on disk and the storage checks around them. Deletion goes through
 * getExternalStorage for app-specific directories, then onDeleteStorageFiles and onDeleteFiles,
 * which delete recursively. A "bin" folder beside downloaded files keeps replaced files for a week
 * before they expire: moveFilesToBin fills it, cleanBin purges it, and restoreFileFromBin together
 * with registerFileInDownloadManager brings a file back and records it with DownloadManager.
 * isDownloadedItem checks both the file and its DownloadManager row. The free-space checks compare
 * StatFs of the data directory against summed media sizes plus the Constants.MB_500 reserve, and
 * isAvailableStorageSize keeps a snapshot in the "event" preferences between calls.
 */
package online.ixvalin.player.utils

import android.app.DownloadManager
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.webkit.CookieManager
import android.webkit.MimeTypeMap

import androidx.preference.PreferenceManager

import java.io.File

import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.jvm.JvmStatic

import online.ixvalin.player.R
import online.ixvalin.player.entities.Download
import online.ixvalin.player.entities.Item
import online.ixvalin.player.entities.Media
import online.ixvalin.player.entities.MediaType
import online.ixvalin.player.entities.Scenario

import org.apache.commons.lang3.StringUtils

object FileUtils {
    private val TAG = Utils::class.java.simpleName

    fun isExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Returns the app-specific external directory for type, creating it when absent; null when the
     * platform gives no directory or mkdirs fails, so callers must handle null.
     */
    fun getExternalStorage(context: ContextWrapper, type: String): File? {
        Dlog.i(TAG, "getExternalStorage", "Obtaining external storage by type ${type}")

        val storage = context.getExternalFilesDir(type)
        if (storage == null) {
            Dlog.e(TAG, "getExternalStorage", "External storage is not available")
            return null
        }

        if (!storage.exists() && !storage.mkdirs()) {
            Dlog.e(TAG, "getExternalStorage", "Unable to create ${type}directory")
            return null
        }

        return storage
    }

    fun getDownloadsDirectory(context: ContextWrapper): File? {
        return this.getExternalStorage(context, Environment.DIRECTORY_DOWNLOADS)
    }

    @JvmStatic fun getDeviceLogsDir(context: Context): File? {
        return this.getExternalStorage(context as ContextWrapper, "DeviceLogs")
    }

    /**
     * Deletes the contents of storage but not the storage directory itself, so the directory stays
     * usable afterwards.
     */
    fun onDeleteStorageFiles(storage: File?) {
        if (storage != null) {
            val files = storage.listFiles()
            this.onDeleteFiles(*files!!)
        } else {
            Dlog.w(TAG, "onDeleteStorageFiles", "Unable to obtain storage file")
        }
    }

    /**
     * An empty vararg only logs; otherwise the array is wrapped as a list and handled by the
     * collection overload.
     */
    fun onDeleteFiles(vararg files: File?) {
        if (files.isNotEmpty()) {
            this.onDeleteFiles(files.asList())
        } else {
            Dlog.w(TAG, "onDeleteFiles", "Unable to obtain files")
        }
    }

    fun onDeleteFiles(files: Collection<File?>?) {
        if (files == null || files.isEmpty()) {
            Dlog.i(TAG, "onDeleteFiles", "No files to be deleted")
            return
        }

        Dlog.i(TAG, "onDeleteFiles", "${files.size} files to be deleted")
        // Null or missing entries are logged and skipped rather than stopping the loop, so one bad
        // entry does not block the rest.
        files.forEach {
            if (it != null && it.exists()) {
                // Recursively call method if it's directory
                if (it.isDirectory) {
                    // Children are deleted first because File.delete only removes a directory once
                    // it is empty; the recursion is depth-first.
                    onDeleteFiles(*it.listFiles())
                }

                Dlog.i(TAG, "onDeleteFiles", "File ${it.name} has been deleted: ${it.delete()}")
            } else {
                Dlog.w(TAG, "onDeleteFiles", "File doesn't exist: $it")
            }
        }
    }

    /**
     * Deletes the file or directory at the download's local path; a null download or blank path
     * only logs.
     */
    fun onDeleteFile(download: Download?) {
        if (download == null) {
            Dlog.i(TAG, "onDeleteFile", "Unable to obtain download to delete related file")
            return
        }

        val local = download.local
        if (StringUtils.isNotBlank(local)) {
            this.onDeleteFiles(File(local))
        } else {
            Dlog.i(TAG, "onDeleteFile", "Unable to obtain local path to delete file")
        }
    }

    fun moveFilesToBin(files: Collection<File?>?) {
        if (files.isNullOrEmpty()) {
            Dlog.i(TAG, "moveFilesToBin", "No files to process")
            return
        }

        // The bin is created next to the first existing file, so all files are assumed to share
        // that parent; if none exists nothing is moved.
        val first = files.firstOrNull { it != null && it.exists() } ?: return
        val parentFolder = first.parentFile ?: return

        val binFolder = File(parentFolder, "bin").apply {
            if (!exists()) mkdirs()
        }

        val now = System.currentTimeMillis()

        val iterator = files.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()
            // Directories and files already inside a folder named "bin" are skipped, so running
            // this twice does not move bin contents into themselves.
            if (file == null || !file.exists() || file.isDirectory || file.parentFile?.name == "bin")
                continue

            val targetFile = File(binFolder, file.name)
            // A file of the same name already in the bin may make renameTo fail; in that case the
            // file stays where it is and nothing is logged.
            if (file.renameTo(targetFile)) {
                // Stamping the move time makes lastModified the expiry clock that cleanBin reads,
                // instead of the file's original modification time.
                targetFile.setLastModified(now)
                Dlog.i(TAG, "moveFilesToBin", "Moved to bin: ${file.name}")
            }
        }

        // Every call also purges expired bin entries, so the bin is trimmed only when files are
        // moved into it.
        this.cleanBin(binFolder)
    }

    private fun cleanBin(binFolder: File) {
        val now = System.currentTimeMillis()
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so a file moved in at time T is deleted by the
        // first cleanBin run after T + 604,800,000.
        val oneWeekMillis = 7 * 24 * 60 * 60 * 1000L

        val files = binFolder.listFiles() ?: return
        files.forEach {
            // Only regular files are aged; subdirectories in the bin are left alone.
            if (it.isFile && now - it.lastModified() > oneWeekMillis) {
                val deleted = it.delete()
                Dlog.i(TAG, "cleanBin", "Deleted expired file: ${it.name} ($deleted)")
            }
        }
    }

    /**
     * Restores a file from the bin back into the downloads directory.
     *
     * @param fileName Name of the file (not path!)
     * @param downloadFolder Downloads directory
     * @return Restored file or null if not found or couldn't be restored
     */
    fun restoreFileFromBin(fileName: String, downloadFolder: File): File? {
        val binFolder = File(downloadFolder, "bin")
        val binFile = File(binFolder, fileName)

        // Expects the bin as a "bin" subfolder of downloadFolder, the same layout moveFilesToBin
        // creates beside the downloaded files.
        if (!binFile.exists() || !binFile.isFile) {
            Dlog.i(TAG, "restoreFromBinIfExists", "File $fileName not found in bin, need to download")
            return null
        }

        val restoredFile = File(downloadFolder, fileName)
        // An existing file at the destination is removed first, because whether File.renameTo can
        // overwrite a target depends on the platform.
        if (restoredFile.exists()) {
            restoredFile.delete()
        }

        val moved = binFile.renameTo(restoredFile)
        // A failed rename leaves the file in the bin and returns null, just as a missing file
        // does, so the caller downloads again.
        if (!moved) {
            Dlog.i(TAG, "restoreFromBinIfExists", "File $fileName not found in bin, need to download")
            return null
        }

        // Touch the file to reset expiration timer
        restoredFile.setLastModified(System.currentTimeMillis())
        Dlog.i(TAG, "restoreFromBinIfExists", "File $fileName restored from bin to $downloadFolder")
        return restoredFile
    }

    /**
     * Registers the file in the downloads log.
     * @param downloadManager DownloadManager instance
     * @param name Display name
     * @param restoredFile File object (already restored)
     * @return DownloadManager ID or 0 if error
     */
    fun registerFileInDownloadManager(downloadManager: DownloadManager, name: String, restoredFile: File): Long {
        // The extension is taken from the path; an unknown extension, or one MimeTypeMap cannot
        // map, falls back to application/octet-stream.
        val ext = MimeTypeMap.getFileExtensionFromUrl(restoredFile.absolutePath)
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext.lowercase())
            ?: "application/octet-stream"

        return try {
            // Records an already-complete file: title name, fixed description, media-scannable,
            // and notification shown, using the file's current size.
            downloadManager.addCompletedDownload(
                name,
                "Restored from cache",
                true,
                mimeType,
                restoredFile.absolutePath,
                restoredFile.length(),
                true
            )
        } catch (e: Exception) {
            Dlog.e(TAG, "restoreAndRegister", "Failed to register file: ${e.message}")
            // 0 is returned on any failure; isDownloadedItem also treats a downloadId of 0 as "no
            // id", so both sides share that value.
            0L
        }
    }

    @JvmStatic fun onWipeAppData(context: ContextWrapper) {
        Dlog.i(TAG, "onWipeAppData", "Wiping app data")

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Downloads are cancelled before any directory is emptied, so running downloads stop
        // writing new files into the folders being cleared.
        Utils.onCancelDownloads(downloadManager)
        Utils.onClearPreferences(context)
        this.onDeleteStorageFiles(this.getExternalStorage(context, context.getString(R.string.ixvalin_fallback)))
        this.deleteWebViewDir(context)
        this.clearCache(context)
        // clearCache already emptied the downloads directory, so this last pass mostly finds
        // nothing left and logs that.
        this.onDeleteStorageFiles(this.getExternalStorage(context, Environment.DIRECTORY_DOWNLOADS))
    }

    fun clearCache(context: ContextWrapper) {
        val cache = context.cacheDir
        // The internal cache directory is removed as a whole with Kotlin's deleteRecursively; the
        // external cache and downloads directories keep their roots.
        cache.deleteRecursively()
        this.onDeleteStorageFiles(this.getExternalStorage(context, context.getString(R.string.ixvalin_cache)))
        this.onDeleteStorageFiles(this.getDownloadsDirectory(context))
    }

    fun isDownloadedItem(context: ContextWrapper, item: Item?): Boolean {
        // Web media types count as downloaded before any null check, so this returns true even
        // when item is null and MediaType accepts it.
        if (MediaType.isWebMediaType(item)) {
            Dlog.i(TAG, "isDownloadedItem", "Item isn't supposed to be downloaded")
            return true
        }

        if (item == null) {
            Dlog.e(TAG, "isDownloadedItem", "No item to be checked")
            return false
        }

        val media = item.media
        if (media == null) {
            Dlog.e(TAG, "isDownloadedItem", "No media to be checked")
            return false
        }

        val file = media.file
        if (file == null) {
            Dlog.e(TAG, "isDownloadedItem", "No file to be checked. File is null")
            return false
        }

        if (!file.exists()) {
            Dlog.e(TAG, "isDownloadedItem", "No file to be checked. File doesn't exist")
            return false
        }

        // The readability check runs only up to Android 11 (API R); on newer versions existence
        // alone passes on to the DownloadManager checks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!file.canRead()) {
                Dlog.w(TAG, "isDownloadedItem", "File doesn't read")
                return false
            }

            if (file.isFile && !file.exists()) {
                Dlog.w(TAG, "isDownloadedItem", "File doesn't exist")
                return false
            }
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val fileName = file.name
        val query = DownloadManager.Query()
        val downloadId = media.downloadId

        Dlog.i(TAG, "isDownloadedItem", "File $fileName w/ download id: $downloadId")

        // With no stored download id, the file is matched by path against DownloadManager rows
        // that are not finished; a match means it is still partial.
        if (downloadId == 0L) {
           // Any download that isn't finished successfully
           val unfinishedStatuses = DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or
                   DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_FAILED
           val downloadedFile = downloadManager.query(query.setFilterByStatus(unfinishedStatuses)).use { cursor ->
               while (cursor.moveToNext()) {
                   val localUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                   if (StringUtils.isBlank(localUriString))
                       continue

                   // COLUMN_LOCAL_URI holds a file URI; only its path part is compared with
                   // file.path, and rows without a path are skipped.
                   val localPath = Uri.parse(localUriString).path ?: continue
                   if (StringUtils.equals(file.path, localPath)) {
                       Dlog.i(TAG, "isDownloadedItem", "File ${fileName} hasn't been downloaded completely: ${cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))} / ${cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))}")
                       return@use true
                   }
               }
               return@use false
           }

            if (downloadedFile)
                return false
        }

        // The final answer comes from the row for downloadId: true only when its status is
        // STATUS_SUCCESSFUL, and false when no row exists.
        return downloadManager.query(query.setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) {
                Dlog.i(TAG, "isDownloadedItem","No downloaded file ${fileName} w/ download id: $downloadId")
                return@use false
            }

            val downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
            Dlog.i(TAG, "isDownloadedItem","File $fileName has been downloaded successfully: $downloaded")
            return@use downloaded
        }
    }

    /**
     * Clears all WebView cookies, then deletes the service worker CacheStorage folder under the
     * app's data directory.
     */
    fun deleteWebViewDir(context: Context) {
        this.clearCookies()
        this.deleteDir(File("${context.applicationInfo.dataDir}/app_webview/Service Worker/CacheStorage"))
    }

    private fun clearCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    /**
     * Deletes depth-first and returns true only if everything was removed; all stops at the first
     * failed child, and a missing path returns false.
     */
    private fun deleteDir(dir: File): Boolean {
        return if (dir.isDirectory) {
            val files = dir.list() ?: emptyArray<String>()
            if (files.all { deleteDir(File(dir, it)) }) {
                dir.delete()
            } else {
                false
            }
        } else if (dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * Treats media.size as the number of bytes the download needs.
     */
    fun isMediaAcceptable(media: Media, context: Context): Boolean {
        return this.isAcceptableItem(context, media.size)
    }

    fun isAcceptableItem(context: Context, size: Long): Boolean {
        val directory = Environment.getDataDirectory()
        if (directory == null) {
            Dlog.e(TAG, "isAvailableStorageSize", "Error - can't get data directory")
            return false
        }

        // Adds the byte count saved under commitedSize in default preferences (0 when absent),
        // e.g. size 100 with 50 committed needs more than 150 + Constants.MB_500 free bytes.
        val commited = PreferenceManager.getDefaultSharedPreferences(context).getLong("commitedSize", 0)
        val required = size + commited

        val stats = StatFs(directory.path)
        // Keep a 512 MiB reserve
        return stats.availableBytes > required + Constants.MB_500
    }

    fun isAvailableStorageSize(scenario: Scenario, context: Context): Boolean {
        val directory = Environment.getDataDirectory()
        if (directory == null) {
            Dlog.e(TAG, "isAvailableStorageSize", "Error - can't get data directory")
            return false
        }

        val stats = StatFs(directory.path)
        val availableSizeOfStorage = stats.availableBytes

        // The "event" preferences hold the playlist-and-size snapshot from the previous call, so
        // each call compares against the one before it.
        val preferences = context.getSharedPreferences("event", Context.MODE_PRIVATE)
        var sizeOfAllDownloads = 0L

        val areas = scenario.areas
        if (areas == null) {
            Dlog.e(TAG, "isAvailableStorageSize", "Error - scenario is null")
            return false
        }

        for (area in areas) {
            val playlist = area.playlist
            playlist?.medias?.forEach {
                sizeOfAllDownloads += it.media.size
            }
        }

        // The playlist ids of the areas, joined with commas in area order, form the playlist
        // signature; the same ids in another order count as a change.
        val newPlaylists = areas.joinToString(",") { it.playlist.id.toString() }

        preferences.edit().apply {
            putString("new_playlists", newPlaylists)
            putLong("new_size", sizeOfAllDownloads)
            // commit writes synchronously, so the values are stored before the next read.
            commit()
        }

        // The old values are read before being overwritten below; reversing these steps would
        // always compare the scenario with itself.
        val oldSize = preferences.getLong("old_size", 0)
        val oldPlaylists = preferences.getString("old_playlists", "")

        preferences.edit().apply {
            putString("old_playlists", newPlaylists)
            putLong("old_size", sizeOfAllDownloads)
            commit()
        }

        Dlog.i(TAG, "isAvailableStorageSize", "Available storage: $availableSizeOfStorage bytes")
        Dlog.i(TAG, "isAvailableStorageSize", "Total size of downloads: $sizeOfAllDownloads bytes")

        // Same playlists with a smaller total, e.g. "3,7" at 900 bytes then "3,7" at 600, is taken
        // as user deletions and passes without a space check.
        if (oldPlaylists == newPlaylists && sizeOfAllDownloads < oldSize) {
            Dlog.i(TAG, "isAvailableStorageSize", "One/Many items in the playlist were deleted by the user")
            return true
        }

        // Otherwise free bytes must exceed the total plus the reserve; an empty scenario (total 0)
        // always passes.
        return availableSizeOfStorage > sizeOfAllDownloads + Constants.MB_500 || sizeOfAllDownloads == 0L
    }

    /**
     * Uses the same sum as isAvailableStorageSize but reads and writes no preferences.
     */
    fun getNeedToFreeUpStorageBytes(scenario: Scenario): Long {
        val directory = Environment.getDataDirectory()
        if (directory == null) {
            Dlog.e(TAG, "getNeedToFreeUpStorageBytes", "Error - can't get data directory")
            return 0L
        }

        val stats = StatFs(directory.path)
        val availableSizeOfStorage = stats.availableBytes
        var sizeOfAllDownloads = 0L

        val areas = scenario.areas
        if (areas == null) {
            Dlog.e(TAG, "getNeedToFreeUpStorageBytes", "Error - scenario is null")
            return 0L
        }

        for (area in areas) {
            val playlist = area.playlist
            playlist?.medias?.forEach {
                sizeOfAllDownloads += it.media.size
            }
        }

        Dlog.i(TAG, "getNeedToFreeUpStorageBytes", "Available storage: $availableSizeOfStorage bytes")
        Dlog.i(TAG, "getNeedToFreeUpStorageBytes", "Total size of downloads: $sizeOfAllDownloads bytes")

        // The result is negative when free space already exceeds total + Constants.MB_500; 0 is
        // returned for a missing directory or areas.
        return sizeOfAllDownloads + Constants.MB_500 - availableSizeOfStorage
    }

    fun getFile(context: ContextWrapper, item: Item, type: String): File? {
        val media = item.media
        // Storage is resolved, and created if needed, before the media null check, so the
        // directory may be created even when null is returned.
        val storage = this.getExternalStorage(context, type)

        if (media == null) {
            Dlog.e(TAG, "getFile", "Unable to obtain $type item's media")
            return null
        }

        if (storage == null) {
            Dlog.e(TAG, "getFile", "Unable to get access to $type's storage")
            return null
        }

        val content = media.content
        val uri = Uri.parse(content)

        if (uri.path == null) {
            Dlog.w(TAG, "getFile", "Unable to obtain $type's download path")
            return null
        }

        // The file name is the last segment of the content URI, e.g. content "/media/clip.mp4"
        // gives "clip.mp4" inside the type's storage.
        val fileName = uri.lastPathSegment ?: ""

        if (fileName.isBlank()) {
            Dlog.e(TAG, "getFile", "Unable to obtain fallback's file name")
            return null
        }

        val file = File(storage, fileName)

        // Returns a File only when it already exists there; a file not yet downloaded gives null,
        // so callers cannot use this to choose a download target.
        if (file.exists()) {
            return file
        }

        return null
    }
}
