/*
 * Immutable holder pairing type, version and event strings with a PlaylistData payload.
 */
package online.ixvalin.player.model

data class PlaylistItemModel (
        val type: String,
        val version: String,
        val event: String,
        val data: PlaylistData
)
