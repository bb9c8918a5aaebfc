/*
 * Backs the player screen: it holds LiveData for playlist, battery, device-info, overlay and
 * screenshot state, and it collects playback records that are uploaded as audit statistics.
 * Records flow from addRecord into two lists: records holds the current batch, and copyRecords
 * holds everything not yet confirmed as sent. A CountDownTimer and network-availability callbacks
 * trigger clearRecords followed by a delayed sendStatistic. The upload's success or error result
 * then reconciles the two lists and their counters. Work started with bare launch runs on the main
 * dispatcher, so that work touches the lists on the main thread. initRepository must be called
 * before any upload, and setupTimer and subscribeForWifiStats wire up the send triggers.
 */
package online.ixvalin.player.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.ixvalin.player.entities.AuditInfo
import online.ixvalin.player.entities.Record
import online.ixvalin.player.entities.Showtime
import online.ixvalin.player.model.PlaylistData
import online.ixvalin.player.model.PlaylistDataList
import online.ixvalin.player.model.PlaylistFinishData
import online.ixvalin.player.model.ScreenshotModel
import online.ixvalin.player.network.IxvalinApi
import online.ixvalin.player.network.UseCaseResult
import online.ixvalin.player.network.repository.AuditRepository
import online.ixvalin.player.utils.Constants
import online.ixvalin.player.utils.CountDownTimer
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.SingleLiveEvent
import online.ixvalin.player.utils.Utils

/**
 * Implements CoroutineScope itself, so bare launch calls use Dispatchers.Main plus job, which
 * onCleared cancels; viewModelScope coroutines are a separate scope.
 */
class MainViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel(), CoroutineScope {
    private val TAG: String = javaClass.simpleName
    private val job = Job()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    private val ioScope = CoroutineScope(Dispatchers.Default)

    /**
     * The playlist id is kept in SavedStateHandle under SAVED_STATE_KEY, with default 0, so it
     * survives recreation; the setter writes into the handle, which updates the flow the getter
     * reads.
     */
    private val _playingList = savedStateHandle.getStateFlow(SAVED_STATE_KEY, 0)
    var playingList: Int
        get() = _playingList.value
        private set(value) {
            savedStateHandle.set(SAVED_STATE_KEY, value)
        }

    lateinit var repository: AuditRepository
    var isStatisticsSent = SingleLiveEvent<Boolean>()
    /**
     * Gates addRecordToReport and setupTimer; when false, no records are collected, and the timer
     * listener stops the timer instead of sending.
     */
    var isSendEnabled = false
    val wifiStatsLiveData = MutableLiveData<Boolean>()

    private val mIdList = ArrayList<Long>()
    val mIdLiveData = MutableLiveData<PlaylistDataList>()
    val mPlaylistDataLiveData = MutableLiveData<PlaylistData>()
    val mBatteryLiveData = MutableLiveData<Int>()
    val mPlayingFinishLiveData = MutableLiveData<PlaylistFinishData>()
    val sendScreenshotStatus = SingleLiveEvent<ScreenshotModel?>()
    val uploadScreenshotProgress = MutableLiveData<ScreenshotModel?>(null)

    val mRecordLiveData = MutableLiveData<List<Record?>>()
    val recordLiveData: MutableLiveData<List<Record?>> get() = mRecordLiveData
    /**
     * records is the batch since the last clearRecords and is numbered by counter; copyRecords
     * keeps every entry not yet confirmed as uploaded and is numbered by auxiliaryCounter. A
     * successful upload copies records into copyRecords, and a failed one copies copyRecords back
     * into records.
     */
    var records: MutableList<Record?> = ArrayList()
    var copyRecords: MutableList<Record?> = ArrayList()
    var timer: CountDownTimer = CountDownTimer()
    private var counter: Long = 1
    private var auxiliaryCounter: Long = 1

    /**
     * Reset when the first record of a batch is added (counter is 1); checkLastWeek measures
     * elapsed whole days from it.
     */
    private var startRecordDate: Date = getDate()
    private var wifiStatsCallback: Pair<ConnectivityManager, ConnectivityManager.NetworkCallback>? = null

    val visibleDeviceInfo = MutableLiveData(false)
    private var showDeviceInfoJob: Job? = null

    //most recently loaded overlay, used to skip reloading the same one
    var overlay: String? = ""
        private set
    var overlayWidgetLoaded = false

    companion object {
        private const val SAVED_STATE_KEY = "PLAYLIST"
        /**
         * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
         */
        private const val DEVICE_INFO_VISIBILITY_TIMEOUT: Long = 10 * 60 * 1000

        /**
         * A Date holds an instant, so this returns the current moment; the GMT zone only affects
         * reads of calendar fields.
         */
        private fun getDate(): Date {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeZone = TimeZone.getTimeZone("GMT")
            return calendar.time
        }
    }

    fun initRepository(api: IxvalinApi) {
        this.repository = AuditRepository(api)
    }

    /**
     * The device code comes from the ixvalin_guid preference and is asserted non-null; a null
     * records list becomes empty, and null entries are dropped.
     */
    private fun getAuditInfo(context: Context, records: List<Record?>?): AuditInfo {
        val code = Utils.getPreference(context, "ixvalin_guid", "")
        val ip = Utils.getIpAddress(true)
        return AuditInfo(code!!, ip, records.orEmpty().filterNotNull())
    }

    /**
     * start and end are in Unix seconds, while duration is in milliseconds and is truncated: for
     * example, 15500 ms gives end = start + 15.
     */
    fun addRecord(mediaId: Long, playlistId: Long, duration: Long) {
        val sec = System.currentTimeMillis() / 1000
        addRecordToReport(mediaId, playlistId, sec, sec + duration / 1000)
    }

    /**
     * Does nothing unless isSendEnabled is true. Both lists receive a record with the same times
     * and ids, but each record carries its own sequence number, and mRecordLiveData is given the
     * records list itself rather than a copy.
     */
    fun addRecordToReport(mediaId: Long, playlistId: Long, start: Long, end: Long) {
        if (isSendEnabled) {
            if (counter == 1L) {
                startRecordDate = getDate()
            }
            val record = Record(counter, start, end, mediaId, playlistId)
            val copyRecord = Record(auxiliaryCounter, start, end, mediaId, playlistId)

            records.add(record)
            copyRecords.add(copyRecord)

            counter++
            auxiliaryCounter++
            mRecordLiveData.value = records
        }
    }

    /**
     * Posts the finish event one second before the item's duration in milliseconds elapses: for
     * example, 8000 gives a 7000 ms wait, and a duration of 1000 or less makes delay return at
     * once.
     */
    fun observeFinishPlaylistMedia(id: Long, name: String?, mediaType: String, duration: Long) {
        Log.d(TAG, "IxvaLin: $duration")
        viewModelScope.launch {
            val delayTime = duration - 1000
            Log.d(TAG, "Item duration: $delayTime")
            delay(delayTime)
            mPlayingFinishLiveData.value = PlaylistFinishData(id, name.orEmpty(), mediaType)
        }
    }

    /** A media without a name (a flat item has none) is reported with an empty one. */
    fun onObservePlaylistData(id: Long, name: String?, mediaType: String) {
        mPlaylistDataLiveData.value = PlaylistData(id, name.orEmpty(), mediaType)
        setIdToList(id, name.orEmpty(), mediaType)
        Dlog.i(TAG, "onObservePlaylistData", "Added record: #$counter, media id: $id, name: $name")
    }

    /**
     * mIdLiveData is updated on every call, while mIdList gains mediaId only when a linear scan
     * finds it absent.
     */
    fun setIdToList(mediaId: Long, name: String, mediaType: String) {
        mIdLiveData.value = PlaylistDataList(mediaId, name, mediaType)
        var isFound = false

        for (mId in mIdList) {
            if (mId == mediaId) {
                isFound = true
                break
            }
        }
        if (!isFound) {
            mIdList.add(mediaId)
        }
    }

    fun setupTimer(context: Context) {
        // The listener sends only when sending is enabled and the network LiveData holds true: it
        // clears the batch, uploads and then restarts the timer. Otherwise it cancels the timer
        // and does not restart it, leaving setupTimer or checkLastWeek to start it again.
        timer.finishListener = {
            if (isSendEnabled && wifiStatsLiveData.value == true) {
                Dlog.i(
                    TAG,
                    "setupTimer",
                    "Preparing to send statistics for " + records.size + " items"
                )
                clearRecords()
                sendStatistic(context)
                startTimer()
            } else {
                timer.cancel()
                Dlog.i(
                    TAG,
                    "setupTimer",
                    "Sending statistics is disabled or network is not available. Will try in next 30 min"
                )
            }
        }

        if (isSendEnabled) {
            startTimer()
        }
    }

    private fun startTimer() {
        timer.start(Constants.SEND_STATISTICS_DELAY_SEC)
        Dlog.i(TAG, "startTimer", "Started timer for 30 min")
    }

    /**
     * Drops the current batch but leaves copyRecords and auxiliaryCounter untouched.
     */
    fun stopSendStatistics() {
        timer.cancel()
        clearRecords()
        Dlog.i(TAG, "stopSendStatistics", "Sending statistics is disabled")
    }

    /**
     * The batch can be cleared before sendStatistic because the upload reads copyRecords, which
     * already contains these entries.
     */
    fun checkRecords(context: Context) {
        if (records.isEmpty()) {
            Dlog.i(TAG, "checkRecords", "List is empty")
        } else {
            clearRecords()
            sendStatistic(context)
        }
    }

    /**
     * The repository call runs on the IO dispatcher, and result handling resumes on the main
     * dispatcher.
     */
    private fun sendStatistic(context: Context) {
        launch {
            // copyRecords is copied here, on the main thread, after this delay, so entries added in
            // the meantime go out in the same upload.
            delay(10000)
            val sent = copyRecords.toList()

            when (val responses = withContext(Dispatchers.IO) {
                repository.sendStatistics(getAuditInfo(context, sent))
            }) {
                is UseCaseResult.Success -> {
                    successResponse(context)
                }
                is UseCaseResult.Error -> {
                    errorResponse(responses)
                }
            }
        }
    }

    /**
     * On success, the confirmed entries are replaced by whatever records holds now, that is,
     * entries added since clearRecords, and auxiliaryCounter resumes from counter; the key entry
     * in the REC preferences is removed.
     */
    private fun successResponse(context: Context) {
        isStatisticsSent.postValue(true)
        Dlog.i(TAG, "successResponse", "Statistics sent successfully")
        copyRecords.clear()
        copyRecords.addAll(records)
        auxiliaryCounter = counter
        context.getSharedPreferences("REC", Context.MODE_PRIVATE)
            .edit().remove("key").apply()
    }

    /**
     * On failure, records is restored from copyRecords and counter from auxiliaryCounter, so the
     * unsent entries go out again with their original numbers on the next send.
     */
    private fun errorResponse(response: UseCaseResult.Error) {
        isStatisticsSent.postValue(false)
        val error = response.ex
        Dlog.e(TAG, "errorResponse", "Error, can't send statistics " + error?.message)
        records.clear()
        records.addAll(copyRecords)
        counter = auxiliaryCounter
    }

    private fun checkLastWeek(context: Context) {
        val duration: Long = getDuration()
        // toDays truncates, so this branch needs at least eight full days: 7 days and 23 hours
        // gives 7, which takes the else branch.
        if (duration > 7) {
            Dlog.i(TAG, "checkLastWeek", "It's been seven days")

            checkRecords(context)
            // If checkRecords started an upload, its 10-second delay has already passed after 15
            // seconds, so copyRecords has been read before the stored key is removed and the batch
            // is cleared.
            launch {
                delay(15000)
                context.getSharedPreferences("REC", Context.MODE_PRIVATE)
                    .edit().remove("key").apply()
                clearRecords()
            }
        } else {
            checkRecords(context)
            // Restarts the periodic timer, which covers the case where the timer listener
            // cancelled it while the network was unavailable.
            startTimer()
            Dlog.i(TAG, "checkLastWeek", "Seven days have not passed")
        }
    }

    private fun getDuration(): Long {
        val endDate: Date = getDate()
        return Duration.between(startRecordDate.toInstant(), endDate.toInstant()).toDays()
    }

    /**
     * Because counter restarts at 1, the next added record also resets startRecordDate.
     */
    fun clearRecords() {
        records.clear()
        counter = 1
    }

    fun subscribeForWifiStats(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        // A callback from an earlier call is replaced, so only one is registered at a time.
        wifiStatsCallback?.let { (manager, callback) -> manager.unregisterNetworkCallback(callback) }
        // The default-network callbacks arrive off the main thread, which is why values are posted
        // and the record work is launched onto the main dispatcher.
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                wifiStatsLiveData.postValue(true)
                // The records are only touched on the main thread.
                launch { checkLastWeek(context) }
            }

            override fun onLost(network: Network) {
                wifiStatsLiveData.postValue(false)
            }
        }.also { wifiStatsCallback = cm to it })
    }

    fun getBatteryInfo(batteryLevel: Int) {
        mBatteryLiveData.value = batteryLevel
    }

    /**
     * Unregisters the network callback, which captures this view model, and cancels job;
     * viewModelScope is cancelled by the framework.
     */
    override fun onCleared() {
        super.onCleared()
        wifiStatsCallback?.let { (manager, callback) -> manager.unregisterNetworkCallback(callback) }
        job.cancel()
        ioScope.coroutineContext.cancel()
    }

    /**
     * A null showtime or playlist maps to 0, and ids are truncated to Int. For example, while
     * playing 3, a new id of 5 stores 5 and returns true, while the same id returns false.
     */
    fun resolvePlaylist(showtime: Showtime?): Boolean {
        val newPlaylist = showtime?.playlist?.id ?: 0L
        if (newPlaylist.toInt() != playingList) {
            playingList = newPlaylist.toInt()
            return true
        }
        return false
    }

    fun removeObservers(owner: LifecycleOwner) {
        isStatisticsSent.removeObservers(owner)
        wifiStatsLiveData.removeObservers(owner)
        mIdLiveData.removeObservers(owner)
        mRecordLiveData.removeObservers(owner)
        mPlaylistDataLiveData.removeObservers(owner)
        mBatteryLiveData.removeObservers(owner)
        sendScreenshotStatus.removeObservers(owner)
        uploadScreenshotProgress.removeObservers(owner)
    }

    /**
     * The bitmap is recycled right after compression, even when no upload URL is present, so
     * callers must not use it afterwards.
     */
    fun sendScreenshot(model: ScreenshotModel, bitmap: Bitmap) {
        viewModelScope.launch {
            val outputStream = ByteArrayOutputStream()
            //Compress screenshot bitmap to JPEG format
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream) // 90 - quality
            bitmap.recycle()

            val uploadUrl = model.uploadUrl
            if (uploadUrl == null) {
                Dlog.w(TAG, "sendScreenshot", "Can't get a link for sending")
                return@launch
            }
            uploadScreenshotProgress.postValue(null)
            // While the upload runs, the model is posted every second as progress; the finally
            // block resets progress to null and stops this ticker whether the upload succeeds,
            // fails or throws.
            val timerJob = launch {
                while (isActive) {
                    delay(1000)
                    uploadScreenshotProgress.postValue(model)
                }
            }
            try {
                //Upload the compressed data as a file
                val image = File.createTempFile("screenshot", ".img")
                outputStream.use { stream ->
                    FileOutputStream(image).use {
                        it.write(stream.toByteArray())
                    }
                }
                val response = repository.sendImage(image, uploadUrl)
                image.delete()
                if (response is UseCaseResult.Success) {
                    Dlog.w(TAG, "sendScreenshot", "screenshot was sent successfully")
                    // sendScreenshotStatus fires only on success.
                    sendScreenshotStatus.postValue(model)
                } else {
                    Dlog.w(TAG, "sendScreenshot", "Can't send a screenshot ")
                }
            } finally {
                uploadScreenshotProgress.postValue(null)
                timerJob.cancel()
            }
        }
    }

    /**
     * Each call makes the info visible and restarts the 10-minute hide countdown, cancelling any
     * earlier one.
     */
    fun showAndRestartTimerForDeviceInfo() {
        visibleDeviceInfo.postValue(true)
        startHideTimerForDeviceInfo()
    }

    fun cancelTimerForDeviceInfo() {
        showDeviceInfoJob?.cancel()
        visibleDeviceInfo.postValue(false)
    }

    private fun startHideTimerForDeviceInfo() {
        showDeviceInfoJob?.cancel()
        showDeviceInfoJob = viewModelScope.launch {
            delay(DEVICE_INFO_VISIBILITY_TIMEOUT)
            visibleDeviceInfo.postValue(false)
        }
    }

    /**
     * After clearOverlay sets overlay to null, no string matches, so the next overlay is always
     * treated as new.
     */
    fun isOverlaySame(data: String): Boolean {
        return data == overlay
    }

    fun clearOverlay() {
        overlay = null
        overlayWidgetLoaded = false
    }

    fun setOverlay(newOverlay: String) {
        overlay = newOverlay
    }
}
