/*
 * Event envelope of type, version and event strings carrying a BatteryData payload.
 */
package online.ixvalin.player.model

data class BatteryInfoModel(
    val type: String,
    val version: String,
    val event: String,
    val data: BatteryData,
)
