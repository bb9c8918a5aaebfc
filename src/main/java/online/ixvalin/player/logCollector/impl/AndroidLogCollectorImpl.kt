/*
 * Delegates both operations to the injected FileTimberLogger, which Koin resolves when the
 * instance is built; a snapshot closes the current log file so later messages start a new one.
 */
package online.ixvalin.player.logCollector.impl

import online.ixvalin.player.logCollector.LogCollector
import online.ixvalin.player.logs.FileTimberLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class AndroidLogCollectorImpl : LogCollector, KoinComponent {
    private val fileLogger: FileTimberLogger = get()

    override suspend fun takeSnapshot(): Boolean {
        fileLogger.dumpFile()
        // Reports true unconditionally, since dumpFile catches close failures itself.
        return true
    }

    override fun startCollecting(status: Boolean) {
        fileLogger.startCollecting(status)
    }
}
