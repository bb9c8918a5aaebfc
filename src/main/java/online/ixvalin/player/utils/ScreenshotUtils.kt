package online.ixvalin.player.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.View

/**
 * Utils object to handle screen-shot tasks
 */
object ScreenshotUtils {

    /**
     * Kotlin version of prepare screen-shot for preview
     * @param activity Activity to take the screenshot from
     * @param handler Handler the copy result is delivered on; the main looper is used when null
     * @param callback (Bitmap?) -> Unit callback function
     */
    @JvmStatic
    fun onPreparePreview(activity: Activity, handler: Handler?, callback: (Bitmap?) -> Unit) =
            activity.window?.decorView?.rootView?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getScreenShotFromView(it, activity, handler) {
                        callback(it)
                    }
                } else {
                    callback(getScreenShot(it))
                }
            } ?: callback(null)

    /**
     * Get screenshot from view
     * Note! Available from API level 26 (Android 8)
     */
    @JvmStatic
    fun getScreenShotFromView(view: View, activity: Activity, handler: Handler?, callback: (Bitmap?) -> Unit) {
        activity.window?.let { window ->
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val locationOfViewInWindow = IntArray(2)
            view.getLocationInWindow(locationOfViewInWindow)
            try {
                PixelCopy.request(window,
                        Rect(locationOfViewInWindow[0], locationOfViewInWindow[1],
                                locationOfViewInWindow[0] + view.width, locationOfViewInWindow[1] + view.height),
                        bitmap,
                        {
                            if (it == PixelCopy.SUCCESS) {
                                Dlog.w("ScreenshotUtils", "getScreenShotFromView", "Success taking the screenshot")
                                callback(bitmap)
                            } else {
                                Dlog.w("ScreenshotUtils", "getScreenShotFromView", "Failed to take screenshot...")
                                callback(null)
                            }
                        }, handler ?: Handler(activity.mainLooper))
            } catch (e: IllegalArgumentException) {
                Dlog.e("ScreenshotUtils", "getScreenShotFromView", "Failed to take screenshot: ${e.message}")
                callback(null)
            }
        }
    }

    /**
     * Alternative method to get screenshot, using the view's drawing cache
     */
    @JvmStatic
    @Suppress("deprecation")
    fun getScreenShot(view: View): Bitmap {
        val screenView = view.rootView
        screenView.isDrawingCacheEnabled = true

        return Bitmap.createBitmap(screenView.drawingCache).also { screenView.isDrawingCacheEnabled = false }
    }

}
