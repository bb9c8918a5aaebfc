/*
 * Holds LAUNCH_PER_MS, 60,000 ms or one minute.
 */
package online.ixvalin.player.utils

object RetailConstants {

    const val LAUNCH_PER_MS = 1000L * 60L
}
