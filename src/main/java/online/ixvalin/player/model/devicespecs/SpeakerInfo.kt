/*
 * Describes a device speaker's availability and stereo support, both optional and defaulting to
 * null.
 */
package online.ixvalin.player.model.devicespecs

data class SpeakerInfo(
    val available: Boolean? = null,
    val stereo: Boolean? = null,
)
