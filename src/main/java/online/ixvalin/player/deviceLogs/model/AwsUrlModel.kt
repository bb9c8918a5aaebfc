/*
 * Holds an upload URL that may be absent.
 */
package online.ixvalin.player.deviceLogs.model

data class AwsUrlModel(
    val uploadUrl: String?
)
