/*
 * Handles the package installer's status broadcast for a committed install session. A pending user
 * action launches the system confirmation screen. Success and any other status delete the file
 * named by the filePath extra. Results are logged and shown as toasts, and the last status is kept
 * in a shared companion field.
 */
package online.ixvalin.player.utils.remoteupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import java.io.File
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.FileUtils

class PackageInstallerStatusReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * This is shared across all instances. It is null until the first broadcast and -1 when
         * the status extra is absent.
         */
        var currentStatus: Int? = null
    }
    
    private val TAG = "PackageInstallerStatusReceiver"
    
    override fun onReceive(context: Context, intent: Intent) {
        val extraStatus = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, -1)
        currentStatus = extraStatus
        when (extraStatus) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Dlog.i(TAG, "onReceive", "Pending user action...")
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
                // Without a confirmation intent, nothing is launched.
                if (confirmIntent != null) context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                val filePath = intent.getStringExtra("filePath")
                filePath?.let {
                    FileUtils.onDeleteFiles(File(filePath))
                }
                Dlog.i(TAG, "onReceive", "Installation Success!")
                onShowToast(context, "Installation Success!")
            }
            else -> {
                val extraMessage = intent.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE
                )
                val filePath = intent.getStringExtra("filePath")
                filePath?.let {
                    FileUtils.onDeleteFiles(File(filePath))
                }
                Dlog.i(TAG, "onReceive", "Status=$extraStatus, message=$extraMessage")
                extraMessage?.run {
                    // Failures whose message mentions a non-APK parse error are only logged, not
                    // toasted.
                    if (!contains("INSTALL_PARSE_FAILED_NOT_APK")) onShowToast(context, "Status: $extraMessage")
                }
            }
        }
    }

    private fun onShowToast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

}
