/*
 * Storage and RAM totals as nullable Long values, both defaulting to null.
 */
package online.ixvalin.player.model.devicespecs

data class MemoryInfo(
        val storageTotal: Long? = null,
        val ramTotal: Long? = null
)
