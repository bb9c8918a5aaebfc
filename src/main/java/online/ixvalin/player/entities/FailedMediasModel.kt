/*
 * Wraps a nullable FailDownload list, which is null when left out.
 */
package online.ixvalin.player.entities

data class FailedMediasModel(
    val failedMedias: List<FailDownload>? = null
)
