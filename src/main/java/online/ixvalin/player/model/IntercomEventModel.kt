/*
 * Event envelope of type, version and event strings carrying a list of PlaylistDataList entries.
 */
package online.ixvalin.player.model

data class IntercomEventModel(
    val type: String,
    val version: String,
    val event: String,
    val data: List<PlaylistDataList>,
)
