/*
 * Uploads device log files through the injected IxvalinApi in two calls: fetchSendLink obtains an
 * upload URL using a device token, then sendLogFile sends a file to whatever URL the caller
 * passes. Both return a ResultModel carrying the HTTP status code. Any exception is logged under
 * LOG_TAG and turned into code 0, with the exception kept as throwable instead of being thrown.
 */
package online.ixvalin.player.deviceLogs.repository.impl

import android.content.Context

import java.io.File

import kotlinx.coroutines.yield

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

import online.ixvalin.player.deviceLogs.model.ResultModel
import online.ixvalin.player.deviceLogs.repository.DeviceLogsRepository
import online.ixvalin.player.network.IxvalinApi
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.Utils

class DeviceLogsRetroRepoImpl(private val api: IxvalinApi,
                              private  val uuid: String,
                              private val context: Context): DeviceLogsRepository {

    override suspend fun fetchSendLink(): ResultModel<String> {
        return try {
            // A blank uuid falls back to the "ixvalin_guid" stored preference.
            val token = uuid.ifBlank {Utils.getPreference(context, "ixvalin_guid", "")}
            val response = api.fetchSendUrl("Device $token")
            // The status code is kept even when the body or its uploadUrl is null, so callers must
            // check data as well as code.
            ResultModel(code = response.code(), data = response.body()?.uploadUrl)
        } catch (e: Exception) {
            // Lets a cancelled coroutine stop here instead of reporting the failure
            yield()
            Dlog.e(LOG_TAG, "fetchSendLink", "Can't fetch link from the network ${e.message}")
            ResultModel(code = 0, data = null, throwable = e)
        }
    }

    override suspend fun sendLogFile(log: File, destUrl: String): ResultModel<*> {
        return try {
            val mediaType = "text/plain".toMediaTypeOrNull()
            // OkHttp reads the file only when the request is written, so the file must still exist
            // until sendFile finishes.
            val body = log.asRequestBody(mediaType)
            val response = api.sendFile(destUrl, body)
            ResultModel(code = response.code(), data = null)
        } catch (e: Exception) {
            // Lets a cancelled coroutine stop here instead of reporting the failure
            yield()
            Dlog.e(LOG_TAG, "sendLogFile", "Can't send file ${e.message}")
            ResultModel(code = 0, data = null, throwable = e)
        }
    }

    companion object {
        private const val LOG_TAG = "DeviceLogs"
    }
}
