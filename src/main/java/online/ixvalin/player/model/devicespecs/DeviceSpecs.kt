/*
 * Groups the thirteen sections of one device report into a single object, from general identity
 * down to download-manager settings.
 */
package online.ixvalin.player.model.devicespecs

data class DeviceSpecs(
    val general: GeneralInfo,
    val network: NetworkInfo,
    val os: OsInfo,
    val app: AppInfo,
    val screen: ScreenInfo,
    val cpu: CpuInfo,
    val gpu: GpuInfo,
    val battery: BatteryInfo,
    val bluetooth: BluetoothInfo,
    val wifi: WifiInfo,
    val speaker: SpeakerInfo,
    val memory: MemoryInfo,
    val downloadManager: DmSpec
)
