/*
 * Declares the backend calls as suspend functions that Retrofit turns into HTTP requests against
 * the base URL set in ApiHelper, whose interceptor adds the shared headers.
 */
package online.ixvalin.player.network

import okhttp3.RequestBody
import okhttp3.ResponseBody

import online.ixvalin.player.deviceLogs.model.AwsUrlModel
import online.ixvalin.player.model.version.RemoteUpdateModel

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface IxvalinApi {

    /**
     * The full target URL is passed on each call, so the configured base URL is not used.
     */
    @PUT
    suspend fun sendFile(
        @Url link: String,
        @Body body: RequestBody
    ): Response<Void>

    @POST("stats/v1/records")
    suspend fun sendStatisticsAsync(@Header("Authorization") guid: String, @Body info: RequestBody): ResponseBody?

    @GET("api/internal/devices/logs/upload-url")
    suspend fun fetchSendUrl(@Header("Authorization") uuid: String): Response<AwsUrlModel>

    @GET("builds/android/oongalee/dev/remote-update-config.json")
    suspend fun getActualVersion(): Response<RemoteUpdateModel>
}
