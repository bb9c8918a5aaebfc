/*
 * Sends the user to a vendor screen where the app may be allowed to start on its own, chosen by
 * the device manufacturer. openAutoStartSettings picks one opener by a substring match on the
 * manufacturer. Each opener builds an intent, checks that some activity resolves it, and starts it
 * for a result. It then marks the ixvalin_settings_autostart preference true whatever happened, so
 * the flag records the attempt rather than success.
 */
package online.ixvalin.player.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens the vendor's auto-start screen with request code 3025: Xiaomi's autostart manager, or the
 * app's details screen on OPPO. MainActivity's vendor runnables open the same screens here. Each
 * returns false only when starting the screen failed, so the caller can show the ixvalin again.
 */
public final class AutoStartSettings {
    private static final String TAG = AutoStartSettings.class.getSimpleName();

    private AutoStartSettings() {
    }

    /**
     * Other manufacturers have no such screen, so nothing opens there.
     */
    public static void openAutoStartSettings(final Activity activity) {
        // Lowercased so that a mixed-case manufacturer string still matches; Xiaomi is tested
        // first, and the openers' results are dropped here.
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        if (manufacturer.contains("xiaomi")) {
            openXiaomiAutoStartSettings(activity);
        } else if (manufacturer.contains("oppo")) {
            openOppoAutoStartSettings(activity);
        }
    }

    public static boolean openXiaomiAutoStartSettings(final Activity activity) {
        // Starts true: a screen that does not resolve is only logged and still counts as started,
        // so false comes only from the catch below.
        boolean isStarted = true;
        Dlog.i(TAG, "mShowXiaomiAutoStartSettings", "Starting Xiaomi autostart settings activity");
        final ComponentName name = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        final Intent intent = new Intent().setComponent(name);
        // resolveActivity returns null where the security center app is absent, so an explicit
        // component that does not exist is never started.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, 3025);
            } catch (final ActivityNotFoundException e) {
                Dlog.e(TAG, "mShowXiaomiAutoStartSettings", "Unable to start Xiaomi autostart settings activity: " + e.getMessage());
                isStarted = false;
            }
        } else Dlog.e(TAG, "mShowXiaomiAutoStartSettings", "Unable to obtain Xiaomi autostart settings activity");
        Utils.setPreference(activity, "ixvalin_settings_autostart", true);
        return isStarted;
    }

    public static boolean openOppoAutoStartSettings(final Activity activity) {
        boolean isStarted = true;
        Dlog.i(TAG, "mShowOppoAutoStartSettings", "Starting OPPO autostart settings activity");
        // The app's own details page, addressed by a package: URI, is what opens here.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(intent, 3025);
            } catch (final ActivityNotFoundException e) {
                Dlog.e(TAG, "mShowOppoAutoStartSettings", "Unable to start OPPO autostart settings activity: " + e.getMessage());
                isStarted = false;
            }
        } else Dlog.e(TAG, "mShowOppoAutoStartSettings", "Unable to obtain OPPO autostart settings activity");
        Utils.setPreference(activity, "ixvalin_settings_autostart", true);
        return isStarted;
    }
}
