/*
 * Immutable value of a Long id plus name and mediaType strings; equality compares all three.
 */
package online.ixvalin.player.model

data class PlaylistData(
    val id: Long,
    val name: String,
    val mediaType: String,
)
