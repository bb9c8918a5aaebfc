package online.ixvalin.player.utils

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

/**
 * Kotlin error handler for send exception to Sentry site.
 *
 * Call this object's handleError method to determined how you want to handle sending error event
 * sample using:
 * handleError(e, message, SentryLevel.WARNING)
 */
object SentryErrorHandler {

    /**
     * Handling exception and send it to Sentry site. We also can capture message & level
     * @param throwable Throwable object to be sent to Sentry
     * @param message Custom error message to be sent
     * @param level Level of exception, defaults to SentryLevel.ERROR when null.
     * io.sentry.SentryLevel provides: FATAL, ERROR, WARNING, INFO, DEBUG
     */
    @JvmStatic
    fun handleError(throwable: Throwable? = null, message: String? = null, level: SentryLevel? = null) {
        val sentryEvent = SentryEvent(throwable)
        if (message != null) {
            sentryEvent.message = Message().apply {
                this.message = message
            }
        }
        sentryEvent.level = level ?: SentryLevel.ERROR

        Sentry.captureEvent(sentryEvent)
    }
}
