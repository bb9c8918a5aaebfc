package online.ixvalin.player.utils

import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import online.ixvalin.player.activities.MainActivity

/**
 * Watches the whole process: when it goes to the background while the player is logged in, the
 * player is brought back to the front. From API 34 the system limits starting activities from the
 * background, so this is done at the moment the process stops.
 */
class AppWatcher(private val activity: MainActivity) : DefaultLifecycleObserver {
    private val TAG = "AppWatcher"

    override fun onStop(owner: LifecycleOwner) {
        if (activity.isFinishing || Utils.isLoggedOut(activity)) return
        Dlog.i(TAG, "onStop", "The app went to the background: bringing the player back")
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }
}
