/*
 * Converts between epoch milliseconds and text. formatDateTime prints a UTC timestamp in
 * PERIOD_DATE_FORMAT. formatDateTimeForDisplay turns an ISO-8601 instant into local 12-hour time
 * with the zone id and offset, and returns an empty string after logging if parsing fails.
 */
package online.ixvalin.player.utils

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Long.formatDateTime(): String {
    val date = Date(this)
    val utcFormat =
        SimpleDateFormat(Constants.PERIOD_DATE_FORMAT, Locale.getDefault()
        ).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    return utcFormat.format(date)
}

fun formatDateTimeForDisplay(input: String): String {
    return try {
        val date = Date.from(Instant.parse(input)) // Parse the input date string
        val zoneId = ZoneId.systemDefault() // Use default system time zone
        val dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.time), zoneId)

        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a", Locale.getDefault())
        // dateTime.offset prints as +02:00 for a two-hour offset and as Z for UTC, giving
        // "(UTC+02:00)" or "(UTCZ)".
        val formattedDate = dateTime.format(formatter)
        "$formattedDate ${zoneId.id} (UTC${dateTime.offset})"
    } catch (e: Exception) {
        Dlog.e("DateTimeUtils", "formatDateTimeForDisplay", "Exception: ${e.message}")
        ""
    }
}
