/*
 * Graphics processor details; all five fields are nullable and default to null, so GpuInfo() with
 * no arguments is valid.
 */
package online.ixvalin.player.model.devicespecs

data class GpuInfo(
        val manufacturer: String? = null,
        val model: String? = null,
        val memoryTotal: Long? = null,
        val cores: Int? = null,
        val frequency: Double? = null
)
