/*
 * Operating system record where platform, name, version, the remoteUpdate flag and the startupAt
 * string are required, while the three build fields default to null.
 */
package online.ixvalin.player.model.devicespecs

data class OsInfo(
        val platform: String,
        val name: String,
        val version: String,
        val build: String? = null,
        val buildId: String? = null,
        val buildAt: String? = null,
        val remoteUpdate: Boolean,
        val startupAt: String
)
