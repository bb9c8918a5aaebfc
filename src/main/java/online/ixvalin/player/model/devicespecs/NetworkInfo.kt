/*
 * Network addresses held as nullable strings, each defaulting to null, with no format checking.
 */
package online.ixvalin.player.model.devicespecs

data class NetworkInfo(
        val macAddress: String? = null,
        val ipLocal: String? = null,
        val ipPublic: String? = null
)
