/*
 * Mutable entry that ties an id, a media and a playlist to a start and end value.
 */
package online.ixvalin.player.entities

data class Record(
    var id: Long,
    var start: Long,
    var end: Long,
    var media: Long,
    var playlist: Long
)
