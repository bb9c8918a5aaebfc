/*
 * Timber tree that, once collection is on, appends each message as a tab-separated line to a text
 * file named for the minute it was opened. Logging and closing share one lock, and the open file
 * is reused until dumpFile or close drops it. Any failure to open, write or close makes isLoggable
 * refuse the next single message.
 */
package online.ixvalin.player.logs

import android.content.Context
import online.ixvalin.player.extension.dumpAsString
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.FileUtils
import timber.log.Timber
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class FileTimberLogger(private val context: Context) : Timber.Tree(), Closeable {

    private var targetFile: RandomAccessFile? = null
    private val logsLocation: File? = FileUtils.getDeviceLogsDir(context)
    /**
     * Off by default, so nothing is written until startCollecting(true); it is read outside the
     * lock.
     */
    private val isCollectable: AtomicBoolean = AtomicBoolean(false)

    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private val lock = Any()

    private val acceptLogs = AtomicBoolean(true)

    fun startCollecting(status: Boolean) {
        isCollectable.set(status)
    }

    /**
     * Returns the flag and rearms it, so a failure suppresses exactly one following message, since
     * Timber checks isLoggable before calling log.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        val isLoggable = acceptLogs.get()
        acceptLogs.set(true)
        return isLoggable
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!isCollectable.get()) {
            return
        }

        synchronized(lock) {
            val logTime = LocalDateTime.now()
            // Priorities not listed here, such as ASSERT, get an empty letter, leaving only the
            // space before the message.
            val logPriority = when (priority) {
                android.util.Log.ERROR -> "E"
                android.util.Log.WARN -> "W"
                android.util.Log.INFO -> "I"
                android.util.Log.DEBUG -> "D"
                android.util.Log.VERBOSE -> "V"
                else -> ""
            }
            // A new file is prepared only after dumpFile or close has nulled the handle.
            val file = this.targetFile ?: prepareFile()
            if (file != null) {
                this.targetFile = file
            } else {
                acceptLogs.set(false)
                Dlog.e("fileLogger", "log", "Can't create a file")
                return
            }
            // Time, tag and package name are tab-separated, then the priority letter and message;
            // a throwable appends its stack trace.
            try {
                if (t != null) {
                    file.write(
                        ("${formatter.format(logTime)}\t$tag\t${context.packageName}\t$logPriority $message\n${t.dumpAsString()}\n")
                            .toByteArray()
                    )
                } else {
                    file.write(("${formatter.format(logTime)}\t$tag\t${context.packageName}\t$logPriority $message\n").toByteArray())
                }
            } catch (e: Exception) {
                acceptLogs.set(false)
                Dlog.e("fileLogger", "log", "Can't write into the file")
                return
            }
        }
    }

    fun dumpFile() {
        synchronized(lock) {
            closeFile()
        }
    }

    /**
     * The finally nulls the handle even when close throws, so the next message prepares a fresh
     * file.
     */
    private fun closeFile() = try {
        targetFile?.close()
    } catch (e: Exception) {
        acceptLogs.set(false)
        Dlog.e("fileLogger", "dumpFile", "Can't close file properly", e)
    } finally {
        targetFile = null
    }

    private fun prepareFile(): RandomAccessFile? {
        val file = File(logsLocation, getCurrentFileName())
        // Null only when the file is absent and cannot be created; log then drops that message and
        // suppresses the next.
        return if (!file.exists() && !file.createNewFile()) {
            null
        } else {
            // Opened at its end: a file reopened within its minute keeps its earlier lines.
            RandomAccessFile(file, "rw").apply { seek(length()) }
        }
    }

    private fun getCurrentFileName(): String {
        // Minute resolution: a file prepared at 14:07 gets the suffix _14-07.txt.
        val date = SimpleDateFormat("yyyyMMdd_HH-mm", Locale.getDefault()).format(Date())
        return "log_$date.txt"
    }

    override fun close() {
        synchronized(lock) {
            closeFile()
        }
    }
}
