/*
 * Bundles a list of Record entries with an id and an IP string.
 */
package online.ixvalin.player.entities

data class AuditInfo(
    var id: String,
    var ip: String,
    var records: List<Record>
)
