/*
 * Makes each value set on this LiveData reach observers at most once. setValue raises a shared
 * pending flag, and every registered observer is wrapped so that it forwards a value only after
 * clearing that flag atomically.
 */
package online.ixvalin.player.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only notifies an observer when changes happening, preventing multiple updates
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    companion object {
        private const val TAG = "SingleLiveEvent"
    }

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Dlog.w(TAG, "observe", "Multiple observers registered but only one will be notified of changes.")
        }

        // Only the first wrapper that flips pending from true to false forwards the value, so with
        // several observers just one gets it. An observer that attaches later does not receive it
        // again.
        super.observe(
                owner,
                Observer<T> { t ->
                    if (pending.compareAndSet(true, false)) {
                        observer.onChanged(t)
                    }
                }
        )
    }

    override fun setValue(t: T?) {
        // The flag must be raised before super.setValue, because that call dispatches to active
        // observers right away.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    fun call() {
        // This goes through the overridden setValue, so a null still raises pending and is
        // delivered once.
        value = null
    }

}
