/*
 * Holds an optional upload target and id, and builds the ScreenshotUploaded reply from them.
 */
package online.ixvalin.player.model

data class ScreenshotModel(
        val uploadUrl: String?,
        val uploadId: String?,
        val timeoutReset: Boolean
) {
    fun convertToSentModel(): ScreenshotUploaded {
        // A null uploadId becomes an empty string, because ScreenshotUploaded requires a non-null
        // id.
        return ScreenshotUploaded(
                uploadId = this.uploadId ?: ""
        )
    }
}
