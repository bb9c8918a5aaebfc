/*
 * Exposes connectivity as LiveData<Boolean>. getNetworkLiveData registers this object for
 * default-network callbacks, posts an initial value from a scan of all networks, and returns the
 * shared LiveData. After that, onAvailable and onLost post true or false.
 */
package online.ixvalin.player.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class NetworkChecker : ConnectivityManager.NetworkCallback() {

    private val networkLiveData = MutableLiveData<Boolean>()

    fun getNetworkLiveData(context: Context): LiveData<Boolean> {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(this)

        var isConnected = false

        // Connected means any network reports NET_CAPABILITY_INTERNET; the first hit ends the
        // loop, and with no networks the value stays false.
        for (network in connectivityManager.allNetworks) {
            val networkCapability = connectivityManager.getNetworkCapabilities(network)
            if (networkCapability != null){
                if (networkCapability.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
                    isConnected = true
                    break
                }
            }
        }

        networkLiveData.postValue(isConnected)

        return networkLiveData
    }

    override fun onAvailable(network: Network)
    {
        networkLiveData.postValue(true)
    }

    override fun onLost(network: Network)
    {
        networkLiveData.postValue(false)
    }
}
