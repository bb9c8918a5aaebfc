/*
 * Holds processor details for a device-spec report; every field is nullable and defaults to null,
 * so callers set only what they know.
 */
package online.ixvalin.player.model.devicespecs

data class CpuInfo(
    val manufacturer: String? = null,
    val model: String? = null,
    val arch: String? = null,
    val family: String? = null,
    val abi: String? = null,
    val physicalCores: Int? = null,
    val logicalCores: Int? = null,
    val efficiencyCores: Int? = null,
    val efficiencyFrequency: Double? = null,
    val performanceCores: Int? = null,
    val performanceFrequency: Double? = null,
    val cache: Double? = null,
    val voltage: Double? = null
)
