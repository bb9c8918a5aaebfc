/*
 * Battery details where every field defaults to null, so callers may omit any.
 */
package online.ixvalin.player.model.devicespecs

data class BatteryInfo(
        val manufacturer: String? = null,
        val model: String? = null,
        val capacity: Int? = null,
        val cyclesCount: Int? = null,
        val serialNumber: String? = null
)
