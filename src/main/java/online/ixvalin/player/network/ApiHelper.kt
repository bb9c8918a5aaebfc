/*
 * Builds and holds the one Retrofit client the app uses for its backend. initApi first reads
 * device and corporate identifiers from preferences into private fields. It then builds an OkHttp
 * client whose interceptor stamps every request with JSON headers and a slash-joined User-Agent
 * made from those fields, and creates the IxvalinApi proxy over that client. The User-Agent is
 * captured once when the client is built, so calling updateUserAgentData later changes what
 * provideUserAgentInfo returns but not the headers sent, until initApi runs again.
 */
package online.ixvalin.player.network

import android.content.Context
import android.os.Build

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import online.ixvalin.player.BuildConfig
import online.ixvalin.player.utils.Constants
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.Utils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiHelper {
    private const val TAG = "ApiHelper"
    /**
     * Each identifier defaults to empty, so a missing preference leaves an empty segment between
     * slashes in the User-Agent.
     */
    private var deviceId = ""
    private var deviceGuid = ""
    private var corporateId = ""
    private var corpName = ""
    @JvmStatic
    lateinit var ixvalinApi: IxvalinApi
    private lateinit var retrofit: Retrofit
    @JvmStatic
    var isApiInitialized = false

    @JvmStatic
    fun initApi(context: Context) {
        // Must run before the client is built, because provideOkHttpClient reads these fields into
        // the User-Agent.
        updateUserAgentData(context)

        retrofit = provideRetrofit(context, provideOkHttpClient())
        ixvalinApi = provideIxvalinApi(retrofit)
    }

    @JvmStatic
    fun updateUserAgentData(context: Context) {
        deviceId = Utils.getPreference(context, "ixvalin_input_id", "") ?: ""
        deviceGuid = Utils.getPreference(context, "ixvalin_guid", "") ?: ""
        corporateId = Utils.getPreference(context, "ixvalin_corp_id", "") ?: ""
        corpName = Utils.getPreference(context, "ixvalin_corp_name", "") ?: ""
        Dlog.i(TAG, "provideOkHttpClient", "Stored GUID: $deviceGuid")
    }

    private fun provideOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Computed once per client, so the interceptor sends the same string on every request
        // until initApi builds a new client.
        val userAgent = provideUserAgentInfo()
        Dlog.i(TAG, "provideOkHttpClient", "User Agent: $userAgent")
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        val customInterceptor = Interceptor { chain ->
            // The User-Agent may hold a non-ASCII corporate name, which only addUnsafeNonAscii takes.
            val request = chain.request().newBuilder()
                .headers(chain.request().headers.newBuilder()
                    .add("Accept", "application/json")
                    .add("Content-Type", "application/json")
                    .addUnsafeNonAscii("User-Agent", userAgent)
                    .build())
                .build()
            // The status code is only logged here; every response, including 401, 403 and 404,
            // goes back to the caller unchanged.
            val response = chain.proceed(request)
            when (response.code) {
                401 -> Dlog.w(
                    TAG,
                    "provideOkHttpClient",
                    "HTTP Error: 401 Unauthorized"
                ) // Не авторизован
                403 -> Dlog.w(TAG, "provideOkHttpClient", "HTTP Error: 403 Forbidden")   // Доступ запрещен
                404 -> Dlog.w(TAG, "provideOkHttpClient", "HTTP Error: 404 Not Found")   // Не найдено
            }
            response
        }
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)  // Время на подключение
            .readTimeout(30, TimeUnit.SECONDS)     // Время на чтение данных
            .writeTimeout(30, TimeUnit.SECONDS)    // Время на запись данных
            .addInterceptor(loggingInterceptor)
            .addInterceptor(customInterceptor)
            .build()
    }

    private fun provideRetrofit(context: Context, okHttpClient: OkHttpClient): Retrofit {
        // The base URL comes from a stored preference with a built-in default, and Retrofit throws
        // IllegalArgumentException if that URL does not end with a slash.
        return Retrofit.Builder()
            .baseUrl(Utils.getPreference(context, Constants.PREF_API_URL, "https://player-api.example")!!)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideIxvalinApi(retrofit: Retrofit): IxvalinApi {
        return retrofit.create(IxvalinApi::class.java)
    }

    @JvmStatic
    fun provideUserAgentInfo(): String {
        val product = "IxvaLin Android Player"
        val version = BuildConfig.VERSION_NAME
        val platform = "Android"
        val osVersion = Build.VERSION.RELEASE
        // System.getProperty can return null, which the string template below writes as the text
        // null.
        val cpuArch = System.getProperty("os.arch")

        // Example: with all four identifiers empty, the string ends in the CPU architecture
        // followed by four slashes with nothing between them.
        val userAgentInfo =
            "$product/$version/$platform/$osVersion/$cpuArch/$deviceId/$deviceGuid/$corporateId/$corpName"
        Dlog.i(TAG, "provideUserAgentInfo", "User Agent: $userAgentInfo")
        return userAgentInfo
    }
}
