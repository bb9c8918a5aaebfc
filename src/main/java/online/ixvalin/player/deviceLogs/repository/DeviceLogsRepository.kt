/*
 * Two suspending steps for log upload: fetch a destination link, then send a file to it.
 */
package online.ixvalin.player.deviceLogs.repository

import java.io.File

import online.ixvalin.player.deviceLogs.model.ResultModel

interface DeviceLogsRepository {
    suspend fun fetchSendLink(): ResultModel<String>
    suspend fun sendLogFile(log: File, destUrl: String): ResultModel<*>
}
