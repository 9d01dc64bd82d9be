/*
 * Tracks whether an internet-capable network is present and passes each change to onChange.
 */
package de.quarerix.kasse

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class Reachability(ctx: Context, private val onChange: (Boolean) -> Unit) {
    private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * False when no active network exists or its capabilities are unavailable.
     */
    var online = cm.activeNetwork?.let { cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } ?: false
        private set
    init {
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) { online = true; onChange(true) }
                // Stays true if another network is still active, so onChange can receive true
                // after a loss.
                override fun onLost(n: Network) { online = cm.activeNetwork != null; onChange(online) }
            }
        )
    }
}
