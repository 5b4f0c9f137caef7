package sk.privelix.reg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build

/**
 * Binds the whole process either to the heat_reg Wi-Fi network or to home Wi-Fi.
 * Only one network request is held at a time; [release] drops it and unbinds the process.
 */
object WifiBinder {
    private var callback: ConnectivityManager.NetworkCallback? = null

    private fun swap(context: Context, request: NetworkRequest) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Drop the previous request first so only one is held; runCatching absorbs the exception
        // thrown for a callback no longer registered.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        // Bind the process to the requested network as soon as it becomes available.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cm.bindProcessToNetwork(network)
            }
        }
        // Stored before requesting so a later swap or release can unregister it.
        cb.also { callback = it; cm.requestNetwork(request, it) }
    }

    fun release(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        // Passing null clears the binding, returning process traffic to the default network.
        cm.bindProcessToNetwork(null)
    }

    /** Binds the process to any Wi-Fi network, replacing a previously held heat_reg request. */
    fun bindHome(context: Context) {
        swap(context, NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
    }

    /** On API 29+ requests the heat_reg network by SSID (without requiring internet) and binds
     *  the process to it; older versions fall back to [bindHome]. */
    fun requestHeatAp(context: Context) {
        // WifiNetworkSpecifier exists only from API 29, so older devices cannot target the SSID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            bindHome(context); return
        }
        swap(context, NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid("heat_reg").build()).build())
    }
}
