package online.ixvalin.player.utils.remoteupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.IOException
import java.io.InputStream

object PackageInstallationUtils {

    private const val TAG = "PackageInstallationUtils"

    /**
     * Install package using remote request with specified inputStream connection
     * @param context Context application component
     * @param inputStream InputStream connection from remote
     * @param packageName Package name
     * @param path Path of the downloaded file, deleted once installation finishes
     */
    @Throws(IOException::class)
    fun installPackage(
        context: Context,
        inputStream: InputStream,
        packageName: String,
        path: String
    ): Boolean {
        val packageInstaller = context.packageManager.packageInstaller
        val session = packageInstaller.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
            }
        ).let {
            packageInstaller.openSession(it)
        }

        try {
            val packageOutputStream = session.openWrite("update_app", 0, -1)
            val buffer = ByteArray(64 * 1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } != -1) {
                packageOutputStream.write(buffer, 0, length)
            }
            session.fsync(packageOutputStream)
            inputStream.close()
            packageOutputStream.close()
        } catch (e: IOException) {
            // A failed copy closes the input and abandons the session, which ends its output stream.
            inputStream.close()
            session.abandon()
            throw e
        }

        val installerReceiver = Intent(context, PackageInstallerStatusReceiver::class.java).apply {
            putExtra("filePath", path)
        }
        // The installer fills the session's status into this intent, so it has to stay mutable.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, installerReceiver,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        session.commit(pendingIntent.intentSender)
        session.close()
        return true
    }

}
