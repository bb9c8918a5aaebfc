/*
 * Builds a DeviceSpecs snapshot for an Activity from Utils.getDeviceInfo, platform Build
 * constants, the default time zone and the activity's display metrics. Each section is built
 * separately and then all thirteen are combined. Sections with no source here keep default or null
 * values. A null device-info result returns null.
 */
package online.ixvalin.player.model.devicespecs

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.TimeZone
import kotlin.math.ceil
import online.ixvalin.player.BuildConfig
import online.ixvalin.player.utils.Utils

object DeviceSpecsCollector {

    /**
     * Pretty-printed output with HTML characters left unescaped; serializeNulls keeps empty fields
     * as explicit null keys instead of dropping them.
     */
    val gsonForDeviceSpecs: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()
    @JvmStatic
    fun collectDeviceSpecs(context: Activity): DeviceSpecs? {
        // Built before the device-info lookup, but only used if that lookup succeeds.
        val downloadManager = DmSpec(false, "0")

        // Every section below except the download manager depends on this lookup, so a null result
        // skips straight to the null return.
        val deviceInfo = Utils.getDeviceInfo(context, false, emptySet())
        // Get device specifications
        if (deviceInfo != null) {

            // Reports the zone id and whether that zone observes daylight saving at all, not
            // whether it is currently in effect.
            val defaultTimeZone = TimeZone.getDefault()

            val general = GeneralInfo(
                manufacturer = deviceInfo.brand,
                model = deviceInfo.model,
                timezone = defaultTimeZone.id,
                daylightSavingTime = defaultTimeZone.useDaylightTime()
                )

            val network = NetworkInfo(
                macAddress = null,
                ipLocal = deviceInfo.ipv4_address,
                ipPublic = null
            )

            // The non-null assertions throw a NullPointerException instead of returning null when
            // the release string or the startup date is missing.
            val os = OsInfo(
                platform = "linux",
                name = "Android",
                version = Build.VERSION.RELEASE!!,
                build = Build.DISPLAY,
                buildId = Build.ID,
                buildAt = null,
                remoteUpdate = false,
                startupAt = deviceInfo.systemStartupDate!!
            )

            val app = AppInfo(
                "android",
                BuildConfig.VERSION_NAME,
                false,
                true
            )

            // Arguments are positional, so their order must match the ScreenInfo constructor. Any
            // orientation other than portrait, including undefined, is reported as landscape.
            val screen = ScreenInfo(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels,
                null,
                context.getResources().getDisplayMetrics().density.toDouble().roundOffDecimal(),
                null,
                null,
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)"portrait" else "landscape",
                null,
                null,
                null
            )

            // SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S). Older devices fall back
            // to the device's own manufacturer and model.
            val cpu = CpuInfo(
                manufacturer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {Build.SOC_MANUFACTURER } else Build.MANUFACTURER,
                model = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {Build.SOC_MODEL } else Build.MODEL,
                arch = null,
                family = null,
                abi = null,
                physicalCores = null,
                logicalCores = null,
                efficiencyCores = null,
                efficiencyFrequency = null,
                performanceCores = null,
                performanceFrequency = null,
                cache = null,
                voltage = null
            )

            // These sections have no data source here and keep their constructor defaults.
            val gpu = GpuInfo()

            val battery = BatteryInfo()
            val wifi = WifiInfo()
            val memory = MemoryInfo()

            val speaker = SpeakerInfo()

            val bluetooth = BluetoothInfo()

            return DeviceSpecs(
                general = general,
                network = network,
                os = os,
                app = app,
                screen = screen,
                cpu = cpu,
                gpu = gpu,
                battery = battery,
                bluetooth = bluetooth,
                wifi = wifi,
                speaker = speaker,
                memory = memory,
                downloadManager = downloadManager

                )
        
        } else {
           // Reached only when Utils.getDeviceInfo returned null.
           return null
        }
    }

    // Rounds up to two decimal places
    fun Double.roundOffDecimal(): Double {
        val multiplier = 100.0
        // Rounds toward positive infinity at two decimals. For example, a density of 2.625 becomes
        // 262.5, ceil gives 263, and the result is 2.63. A density of 1.5 stays 1.5.
        return ceil(this * multiplier) / multiplier
    }
}
