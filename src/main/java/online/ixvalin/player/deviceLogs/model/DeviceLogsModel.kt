/*
 * Log-collection settings; the retrieve methods multiply interval and retention by 1000, counting
 * null as 0, so 30 gives 30000.
 */
package online.ixvalin.player.deviceLogs.model

data class DeviceLogsModel(
    val logsCollection: Int, //: 0 | 1
    val logsCollectionUploadInterval: Long?,
    val logsCollectionRetentionTime: Long?
) {
    fun retrieveInterval(): Long = (this.logsCollectionUploadInterval ?: 0L) * 1000

    fun retrieveRetention(): Long = (this.logsCollectionRetentionTime ?: 0L) * 1000
}
