/*
 * Same fields as PlaylistData, used as the payload of PlaylistFinishModel.
 */
package online.ixvalin.player.model

data class PlaylistFinishData(
    val id: Long,
    val name: String,
    val mediaType: String,
)
