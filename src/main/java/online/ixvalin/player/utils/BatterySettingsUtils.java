/*
 * Sends the user to a screen where battery saving can be turned off for the app.
 * openBatteryOptimizationSettings routes Xiaomi devices to the MIUI power keeper and every other
 * device to the ZTE opener. Each opener starts its screen for a result when an activity resolves
 * it. It then sets the ixvalin_settings_battery_saver preference true on every path, so the flag
 * records the attempt.
 */
package online.ixvalin.player.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.Locale;

import online.ixvalin.player.R;

/**
 * Opens the battery saver screen with request code 3026: Xiaomi's hidden apps configuration, or
 * the power usage summary elsewhere (as on ZTE). MainActivity's vendor runnables open the same
 * screens here. Each returns false only when starting the screen failed.
 */
public final class BatterySettingsUtils {
    private static final String TAG = BatterySettingsUtils.class.getSimpleName();

    private BatterySettingsUtils() {
    }

    public static void openBatteryOptimizationSettings(final Activity activity) {
        // Any manufacturer other than Xiaomi, not only ZTE, falls to the power usage summary.
        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("xiaomi")) {
            openXiaomiBatterySaverSettings(activity);
        } else {
            openZteBatterySaverSettings(activity);
        }
    }

    public static boolean openXiaomiBatterySaverSettings(final Activity activity) {
        boolean isStarted = true;
        Dlog.i(TAG, "mShowXiaomiBatterySaverSettings", "Starting Xiaomi battery saver settings activity");
        final ComponentName name = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        // The extras carry this app's package name and its app_name label to the power keeper
        // screen.
        final Intent intent = new Intent().setComponent(name)
                .putExtra("package_name", activity.getPackageName())
                .putExtra("package_label", activity.getText(R.string.app_name));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, 3026);
            } catch (final ActivityNotFoundException e) {
                Dlog.e(TAG, "mShowXiaomiBatterySaverSettings", "Unable to start Xiaomi battery saver settings activity: " + e.getMessage());
                isStarted = false;
            }
        } else
            Dlog.e(TAG, "mShowXiaomiBatterySaverSettings", "Unable to obtain Xiaomi battery saver settings activity");
        Utils.setPreference(activity, "ixvalin_settings_battery_saver", true);
        return isStarted;
    }

    public static boolean openZteBatterySaverSettings(final Activity activity) {
        // As in the Xiaomi opener, an intent that does not resolve is only logged, so the result
        // stays true.
        boolean isStarted = true;
        Dlog.i(TAG, "mShowZteBatterySaverSettings", "Starting ZTE battery saver settings activity");
        final PowerManager powerManager = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        // The screen opens only while the app is still subject to battery optimization; when it is
        // already exempt, or no PowerManager is available, nothing opens, yet the method still
        // returns true and still sets the preference.
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            final Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            // Resolves only where some activity handles ACTION_POWER_USAGE_SUMMARY with the
            // default category.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivityForResult(intent, 3026);
                } catch (final ActivityNotFoundException e) {
                    Dlog.e(TAG, "mShowZteBatterySaverSettings", "Unable to start ZTE battery saver settings activity: " + e.getMessage());
                    isStarted = false;
                }
            } else
                Dlog.e(TAG, "mShowZteBatterySaverSettings", "Unable to obtain ZTE battery saver settings activity");
        } else {
            Dlog.i(TAG, "mShowZteBatterySaverSettings", "Unable to track battery optimization");
        }
        Utils.setPreference(activity, "ixvalin_settings_battery_saver", true);
        return isStarted;
    }
}
