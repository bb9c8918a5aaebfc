package online.ixvalin.player.entities

/**
 * Модель контента, не скаченного из-за нехватки места 507
 */
data class FailDownload(
    val id: Long,
    val title: String?,
    val channel: String?,
    val size: Long = 0L,
    val status: Int = 507,
    val modification: Long
    )
