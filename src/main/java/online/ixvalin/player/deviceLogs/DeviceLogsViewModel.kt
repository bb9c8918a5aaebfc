/*
 * Drives periodic upload of device log files according to a DeviceLogsModel setting.
 * dispatchLogCollection turns collection on or off and restarts it when the interval changes.
 * While it is on, a Timer-backed flow ticks once per interval, and each tick passes the date
 * check. runLogSend then runs an upload pass: it deletes files older than the retention window,
 * then uploads each newer file and deletes it once sent. The two Job fields and lastLogTimeout
 * hold the running state between calls.
 */
package online.ixvalin.player.deviceLogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.ixvalin.player.deviceLogs.model.DeviceLogsModel
import online.ixvalin.player.deviceLogs.repository.DeviceLogsRepository
import online.ixvalin.player.logCollector.LogCollector
import online.ixvalin.player.storage.Storage
import online.ixvalin.player.utils.Dlog
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class DeviceLogsViewModel : ViewModel(), KoinComponent {

    val TAG: String = this::class.java.simpleName

    private val storage: Storage = get()
    private val logCollector: LogCollector = get()
    private val deviceLogsRepo: DeviceLogsRepository = get()

    /**
     * The current upload pass; cancelCollecting cancels it but leaves the reference, which
     * runLogSend treats as idle because a cancelled job is not active.
     */
    private var jobCollectLogs: Job? = null
    /**
     * The ticking loop; non-null exactly while collection is running, which is how the off branch
     * knows whether there is anything to stop.
     */
    private var jobSendLogs: Job? = null
    /**
     * Interval now in effect; 0 means off, so re-enabling with the same interval still counts as a
     * change and restarts.
     */
    private var lastLogTimeout: Long = 0

    fun dispatchLogCollection(model: DeviceLogsModel) {
        if (model.logsCollection != 1) {
            // Already off, so repeated off settings do nothing.
            if (jobSendLogs == null) {
                return
            }
            cancelCollecting()
            lastLogTimeout = 0
            logCollector.startCollecting(false)
            return
        }

        // An unchanged interval leaves the running loop alone, so resending the same setting does
        // not reset the timer.
        if (model.retrieveInterval() != lastLogTimeout) {
            cancelCollecting()
            lastLogTimeout = model.retrieveInterval()
            // A zero interval uploads nothing, as before any setting came (Timer refuses a zero
            // period).
            logCollector.startCollecting(lastLogTimeout > 0)
            if (lastLogTimeout > 0) runLogCollection(model)
        }
    }

    private fun cancelCollecting() {
        Dlog.i(TAG, "runLogSending", "Cancelling log collection")
        jobCollectLogs?.cancel()
        jobSendLogs?.cancel()
        jobSendLogs = null
    }

    private fun prepareTimer(
        milliseconds: Long,
        title: String = "DeviceLogs"
    ): Flow<Long> = callbackFlow {
        val timerTask = object : TimerTask() {
            override fun run() {
                trySend(System.currentTimeMillis())
            }
        }
        val timer = Timer(title)
        timer.schedule(timerTask, milliseconds, milliseconds)
        awaitClose {
            timer.cancel()
        }
    }

    private fun runLogCollection(model: DeviceLogsModel) {
        Dlog.i(TAG, "runLogSending", "Collection has been started each ${model.retrieveInterval() / 1000} sec")
        jobSendLogs = viewModelScope.launch {
            prepareTimer(model.retrieveInterval(), "LogSendTimer")
                .filter {
                    // A year of 2020 means the device clock has not been set yet
                    val year = Calendar.getInstance().get(Calendar.YEAR)
                    if (year == 2020) {
                        Dlog.w(TAG, "runLogSending", "Not able to send logs because of wrong date")
                        return@filter false
                    }
                    return@filter true
                }
                .collect { runLogSend(model, it) }
        }
    }

    internal fun runLogSend(model: DeviceLogsModel, time: Long) {
        // Skips a tick while the previous pass is still uploading, so passes never overlap.
        if (jobCollectLogs?.isActive == true) {
            Dlog.i(TAG, "runLogCollecting", "Collection has been started already")
            return
        }
        Dlog.i(TAG, "runLogCollecting", "Collection sending has been started")
        jobCollectLogs = viewModelScope.launch {
            cleanOlderLogs(model, time)
            sendTopicalLogs(model, time)
        }
    }

    private suspend fun cleanOlderLogs(model: DeviceLogsModel, time: Long) = withContext(Dispatchers.IO) {
        // For example, time 1,000,000 and retention 600,000 give threshold 400,000, so a file
        // modified at 399,999 is deleted.
        val thresDate = time - model.retrieveRetention()
        storage.deviceLogsDir()
            ?.listFiles()
            ?.filter { it.lastModified() < thresDate }
            ?.forEach {
                if (it.delete()) {
                    Dlog.w(TAG, "cleanOlderLogs", "Log file: ${it.name} has been deleted successfully")
                }
            }
    }

    private suspend fun sendTopicalLogs(model: DeviceLogsModel, time: Long) = withContext(Dispatchers.IO) {
        val thresDate = time - model.retrieveRetention()
        // The directory is listed before takeSnapshot, so any file it writes is uploaded on a
        // later tick.
        val files = storage.deviceLogsDir()?.listFiles()
        logCollector.takeSnapshot()
        files
            ?.filter { it.lastModified() >= thresDate && it.isFile }
            ?.forEach {
                // A link is fetched per file, and a failure skips only that file; it stays and is
                // retried on later ticks until it ages past retention.
                val result = deviceLogsRepo.fetchSendLink()
                if (!result.isSuccessful) {
                    Dlog.w(TAG, "sendTopicalLogs", "Can't get a url for sending")
                    return@forEach
                }
                val sendUrl = result.data
                if (sendUrl == null) {
                    Dlog.w(TAG, "sendTopicalLogs", "Url for sending is empty")
                    return@forEach
                }
                val sendResult = deviceLogsRepo.sendLogFile(it, sendUrl)
                if (sendResult.isSuccessful) {
                    Dlog.w(TAG, "sendTopicalLogs", "Log file ${it.name} has been sent to storage successfully $sendUrl")
                    // Deleted only after a successful send, so an upload that fails is never lost.
                    it.delete()
                } else {
                    Dlog.w(TAG, "sendTopicalLogs", "Couldn't send log file: ${it.name}")
                }
            }
    }
}
