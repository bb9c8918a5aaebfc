/*
 * Wraps an outcome as either a Success carrying data or an Error carrying the thrown cause.
 */
package online.ixvalin.player.network

sealed class UseCaseResult<out T> {
    class Success<out T>(val data: T) : UseCaseResult<T>()
    class Error(val ex: Throwable) : UseCaseResult<Nothing>()
}
