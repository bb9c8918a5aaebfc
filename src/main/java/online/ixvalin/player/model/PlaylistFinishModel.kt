/*
 * Event envelope of type, version and event strings carrying a single PlaylistFinishData payload.
 */
package online.ixvalin.player.model

data class PlaylistFinishModel(
    val type: String,
    val version: String,
    val event: String,
    val data: PlaylistFinishData,
)
