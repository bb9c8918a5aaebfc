/*
 * Holds a battery level as a Double and an optional charging flag defaulting to null.
 */
package online.ixvalin.player.model

data class BatteryData(
    val level: Double,
    val charging: Boolean? = null,
)
