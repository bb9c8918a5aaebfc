/*
 * Backs Storage on Android: each call asks FileUtils for the device logs directory using the held
 * context.
 */
package online.ixvalin.player.storage.impl

import android.content.Context
import java.io.File
import online.ixvalin.player.storage.Storage
import online.ixvalin.player.utils.FileUtils

class AndroidStorageImpl(private val context: Context) : Storage {
    override fun deviceLogsDir(): File? = FileUtils.getDeviceLogsDir(context)
}
