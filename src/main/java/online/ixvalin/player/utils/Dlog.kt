/*
 * Routes log lines through Timber with the caller's tag and the function name prefixed, so
 * Dlog.i(tag, "start", "x") logs "start: x".
 */
package online.ixvalin.player.utils

import kotlin.jvm.JvmStatic
import timber.log.Timber

object Dlog {

    const val DLOG_ENABLE_SCENARIO_JSON = false
    const val DLOG_ENABLE_KIOSK_JSON = false
    const val DLOG_ENABLE_INFO_JSON = false
    const val ENABLE_SENTRY_LOGGING = true

    @JvmStatic
    fun i(tag: String, functionName: String, message: String) {
        Timber.tag(tag).i("$functionName: $message")
    }

    @JvmStatic
    fun w(tag: String, functionName: String, message: String) {
        Timber.tag(tag).w("$functionName: $message")
    }

    @JvmStatic
    fun e(tag: String, functionName: String, message: String) {
        Timber.tag(tag).e("$functionName: $message")
    }

    /**
     * Only this overload, which takes a Throwable, also goes to SentryErrorHandler, and only while
     * ENABLE_SENTRY_LOGGING is true; the three-argument e stays local.
     */
    @JvmStatic
    fun e(tag: String, functionName: String, message: String, throwable: Throwable) {
        Timber.tag(tag).e(throwable, "$functionName: $message")
        if (ENABLE_SENTRY_LOGGING) {
            // Sending error report to Sentry
            SentryErrorHandler.handleError(throwable, "$functionName: $message")
        }
    }
}
