/*
 * Immutable record of platform, version and two feature flags, all required.
 */
package online.ixvalin.player.model.devicespecs

data class AppInfo(
        val platform: String,
        val version: String,
        val remoteUpdate: Boolean,
        val screenshotsV2: Boolean
)
