package online.ixvalin.player.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class AppSettingsUtils {
    private AppSettingsUtils() {
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps. Throws
     * ActivityNotFoundException where the device has no such screen.
     */
    public static void openDrawOverlaySettings(final Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
