/*
 * Sends audit data over IxvalinApi and turns any thrown exception into UseCaseResult.Error, so
 * callers never need try/catch. Statistics are posted under the audit id, and images go to a link
 * the caller supplies.
 */
package online.ixvalin.player.network.repository

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import online.ixvalin.player.entities.AuditInfo
import online.ixvalin.player.network.IxvalinApi
import online.ixvalin.player.network.SendStatisticsRequest
import online.ixvalin.player.network.UseCaseResult

class AuditRepository(private val api: IxvalinApi) {
    suspend fun sendStatistics(info: AuditInfo): UseCaseResult<ResponseBody?> {
        return try {
            // The response body is passed through as-is and may be null.
            val result = api.sendStatisticsAsync(info.id, SendStatisticsRequest(info).toRequestBody())
            UseCaseResult.Success(result)
        } catch (ex: Exception) {
            UseCaseResult.Error(ex)
        }
    }

    suspend fun sendImage(file: File, link: String): UseCaseResult<Any?> {
        return try {
            val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val result = api.sendFile(link, requestFile)
            // A failing HTTP status does not throw here, so it is checked by hand; a success
            // returns no payload.
            if (result.isSuccessful)
                UseCaseResult.Success(null)
            else
                UseCaseResult.Error(Exception("Can't send a file"))
        } catch (ex: Exception) {
            UseCaseResult.Error(ex)
        }
    }
}
