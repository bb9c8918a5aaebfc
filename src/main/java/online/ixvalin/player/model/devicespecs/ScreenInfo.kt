package online.ixvalin.player.model.devicespecs

/**
 * Only width, height and orientation are required; every other field may be omitted and then
 * defaults to null.
 */
data class ScreenInfo(
    val width: Int, // width in px
    val height: Int, // height in px
    val size: Double? = null, // screen diagonal size in inches
    val density: Double? = null, // screen dpi density
    val pixelRatio: Double? = null, // e.g. 1.5
    val pixelDepth: Int? = null, // bytes_per_pixel * 8
    val orientation: String, // portrait / landscape
    val orientationAngle: Int? = null, // e.g. 270
    val extended: Boolean? = null, // extended display (second/third screen)?
    val hdr: Boolean? = null, // hdr compatible screen?
)
