/*
 * Pairs a code with optional data or error; success means 200–299.
 */
package online.ixvalin.player.deviceLogs.model

data class ResultModel<T>(
    val code: Int,
    val data: T? = null,
    val throwable: Throwable? = null,
) {
    val isSuccessful: Boolean get() = code in 200..299
}
