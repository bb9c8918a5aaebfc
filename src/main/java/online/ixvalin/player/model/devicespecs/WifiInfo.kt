package online.ixvalin.player.model.devicespecs

/**
 * Every field defaults to null, so WifiInfo() is a valid instance.
 */
data class WifiInfo(
    val available: Boolean? = null,
    val manufacturer: String? = null, // module manufacturer
    val model: String? = null, // chip/card model
    val version: String? = null, // wifi version e.g. 6.1
    val mac: String? = null, // mac address
)
