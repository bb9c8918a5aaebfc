/*
 * Pairs each supported network type with the interface name held in value.
 */
package online.ixvalin.player.utils

enum class SupportedNetworkInterface(val value: String) {
    WLAN("wlan0"),
    ETHERNET("eth0")
}
