/*
 * Carries only the upload id, which is non-null, unlike in ScreenshotModel.
 */
package online.ixvalin.player.model

data class ScreenshotUploaded(
        val uploadId: String
)
