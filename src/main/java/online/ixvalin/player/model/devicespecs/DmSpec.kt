/*
 * Immutable value pairing a required enabled flag with a version string.
 */
package online.ixvalin.player.model.devicespecs

data class DmSpec(
        val enabled: Boolean,
        val version: String
)
