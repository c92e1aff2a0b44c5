/*
 * Reports whether the device has a network, from the ConnectivityManager's default-network
 * callbacks: the current state first, then every change.
 */
package com.brivonor.faceattendance.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

enum class NetworkStatus { ONLINE, OFFLINE }

class NetworkObserver(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A cold flow: each collector registers its own default-network callback, and awaitClose keeps
     * the producer open until that collector cancels, then unregisters it. distinctUntilChanged
     * drops repeats, so an initial ONLINE followed by onAvailable's ONLINE reaches the collector
     * once.
     */
    val status: Flow<NetworkStatus> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(NetworkStatus.ONLINE) }
            override fun onLost(network: Network) { trySend(NetworkStatus.OFFLINE) }
            override fun onUnavailable() { trySend(NetworkStatus.OFFLINE) }
        }
        // Sent before registering, so a collector gets the current state even if no callback
        // fires. trySend does not suspend, which lets the callbacks call it from their own thread
        // as well.
        trySend(if (connectivityManager.activeNetwork != null) NetworkStatus.ONLINE else NetworkStatus.OFFLINE)
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
