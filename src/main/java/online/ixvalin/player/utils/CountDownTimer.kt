/*
 * Wraps android.os.CountDownTimer. start replaces any running countdown, each one-second tick
 * saves the remaining milliseconds in lastTimeTick and calls tickListener, and the end calls
 * finishListener. Listeners are read at each callback, so they can be swapped mid-run.
 */
package online.ixvalin.player.utils

class CountDownTimer {

    var tickListener: ((Long) -> Unit)? = null
    var finishListener: (() -> Unit)? = null
    var lastTimeTick: Long = 0
    private var countDownTimer: android.os.CountDownTimer? = null
    private val TAG = CountDownTimer::class.java.simpleName

    fun start(sec: Int) {
        Dlog.i(TAG, "start", "Creating timer in $sec seconds")
        // Without this cancel, the previous timer would keep firing its ticks and finish beside
        // the new one.
        countDownTimer?.cancel()
        countDownTimer = createTimer(sec).start()
    }

    private fun createTimer(timeInSec: Int): android.os.CountDownTimer {
        return object : android.os.CountDownTimer(timeInSec * 1000L, 1000L) {

            override fun onTick(millisUntilFinished: Long) {
                lastTimeTick = millisUntilFinished
                tickListener?.invoke(millisUntilFinished)
            }

            override fun onFinish() {
                Dlog.i(TAG, "onFinish", "Finished timer in $timeInSec seconds")
                finishListener?.invoke()
            }
        }
    }

    fun cancel() = countDownTimer?.cancel()
}
