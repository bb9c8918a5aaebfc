/*
 * Fetches the current remote app version and hands it to observers through one of two events, one
 * for automatic checks and one for manual ones. initRepository must run before either request
 * method, and each request launches a coroutine that collects the repository flow and publishes
 * only results carrying a build URL.
 */
package online.ixvalin.player.viewmodel.remoteupdate

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest

import online.ixvalin.player.model.version.RemoteUpdateModel
import online.ixvalin.player.network.IxvalinApi
import online.ixvalin.player.network.repository.RemoteUpdateRepository
import online.ixvalin.player.utils.Dlog
import online.ixvalin.player.utils.SingleLiveEvent

class RemoteUpdateViewModel : ViewModel() {
    /**
     * Being lateinit, any request made before initRepository throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: RemoteUpdateRepository

    val autoRemoteUpdateLiveData = SingleLiveEvent<RemoteUpdateModel>()
    val manualRemoteUpdateLiveData = SingleLiveEvent<RemoteUpdateModel>()
    private val TAG = javaClass.simpleName

    fun initRepository(api: IxvalinApi) {
        Dlog.i(TAG,"initRepository","Init RemoteUpdateRepository")
        repository = RemoteUpdateRepository(api)
    }

    /**
     * Returns the launched Job, which viewModelScope cancels when the ViewModel is cleared.
     */
    private fun getVersion(isAutoUpdate: Boolean) = viewModelScope.launch {
        repository.getActualData()
            .catch {
                // A failing flow is only printed, so neither event fires.
                it.printStackTrace()
            }
            .collectLatest { data ->
                if (!data.actualAppVersionBuildUrl.isNullOrEmpty()) {
                    if (isAutoUpdate) {
                        autoRemoteUpdateLiveData.value = data
                    } else {
                        manualRemoteUpdateLiveData.value = data
                    }
                }
            }
    }

    fun getActualVersion() = getVersion(true)
    fun getManualActualVersion() = getVersion(false)

    /**
     * Detaches the given owner from both events at once.
     */
    fun removeObservers(owner: LifecycleOwner) {
        autoRemoteUpdateLiveData.removeObservers(owner)
        manualRemoteUpdateLiveData.removeObservers(owner)
    }
}
