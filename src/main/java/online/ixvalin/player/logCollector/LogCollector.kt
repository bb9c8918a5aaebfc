/*
 * Contract for switching log collection on or off and taking a suspendable snapshot that reports
 * success.
 */
package online.ixvalin.player.logCollector

interface LogCollector {
    suspend fun takeSnapshot(): Boolean
    fun startCollecting(status: Boolean)
}
