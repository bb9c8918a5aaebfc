/*
 * Same shape as PlaylistData but a distinct type, so the two never compare equal.
 */
package online.ixvalin.player.model

data class PlaylistDataList(
    val id: Long,
    val name: String,
    val mediaType: String,
)
