/*
 * Reports whether the app may schedule exact alarms.
 */
package online.ixvalin.player.utils

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import androidx.core.content.getSystemService
import kotlin.jvm.JvmStatic

object KotlinUtils {

    @JvmStatic
    fun isAlarmPermissionGranted(context: Context): Boolean {
        val alarmManager = context.getSystemService<AlarmManager>() ?: return false
        // The runtime check exists only from Android 12 (API 31, VERSION_CODES.S); older releases
        // need no grant, so they get true, while a missing AlarmManager yields false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }
}
