/*
 * Broadcast receiver that opens MainActivity whenever an alarm broadcast arrives and copies the
 * broadcast's action onto the launch intent, so the activity receives that action.
 */
package online.ixvalin.player.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import online.ixvalin.player.activities.MainActivity;
import online.ixvalin.player.utils.Dlog;

public class AlarmReceiver extends BroadcastReceiver {

    //region Constants
    private static final String TAG = AlarmReceiver.class.getSimpleName();
    //endregion

    //region Overrides
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Dlog.i(TAG, "onReceive", "Alarm intent has just been received: " + intent.getAction());
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity, and
        // starting an activity from such a context without this flag throws.
        final Intent startActivityIntent = Intent
                .makeMainActivity(new ComponentName(context, MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(intent.getAction());
        context.startActivity(startActivityIntent);
    }
    //endregion

}
