package online.ixvalin.player.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import online.ixvalin.player.activities.MainActivity;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.Dlog;

/**
 * Starts MainActivity with the BOOT_LAUNCH action once the device has booted (BOOT_COMPLETED or
 * the vendors' QUICKBOOT_POWERON, as the manifest's filter lets in), after the boot delay, through
 * an alarm as the periodical launcher does.
 */
public class BootReceiver extends BroadcastReceiver {

    //region Constants
    private static final String TAG = BootReceiver.class.getSimpleName();
    //endregion

    //region Overrides
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Dlog.i(TAG, "onReceive", "Boot intent has just been received: " + intent.getAction());
        final Intent launch = Intent.makeMainActivity(new ComponentName(context, MainActivity.class))
                .setAction(Constants.ACTION_BOOT_LAUNCH)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent launcher = PendingIntent.getActivity(context, 2021, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Dlog.e(TAG, "onReceive", "Unable to obtain alarm manager");
            return;
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Constants.BOOT_DELAY_MS, launcher);
    }
    //endregion

}
