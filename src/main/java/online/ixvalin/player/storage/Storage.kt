package online.ixvalin.player.storage

import java.io.File

/**
 * Where the device's files are kept. deviceLogsDir is null when no storage is mounted.
 */
interface Storage {
    fun deviceLogsDir(): File?
}
