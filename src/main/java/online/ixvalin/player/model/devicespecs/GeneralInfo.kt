/*
 * Immutable record of a device's identity and clock settings.
 */
package online.ixvalin.player.model.devicespecs

/**
 * Only manufacturer and model are required; the other five fields are nullable and default to
 * null.
 */
data class GeneralInfo(
        val manufacturer: String,
        val model: String,
        val modelSeries: String? = null,
        val modelCode: String? = null,
        val serialNumber: String? = null,
        val timezone: String? = null,
        val daylightSavingTime: Boolean? = null
)
