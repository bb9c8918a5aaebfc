/*
 * Bluetooth details where every field, even the availability flag, defaults to null.
 */
package online.ixvalin.player.model.devicespecs

data class BluetoothInfo(
        val available: Boolean? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val version: String? = null,
        val mac: String? = null
)
