/*
 * One process-wide instance, made on the first getInstance call, registers a single logging
 * callback with ConnectivityManager. startMonitoring and stopMonitoring toggle that registration
 * under the instance lock, and the registered flag turns repeated calls into no-ops.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import unnamed.LazyDependencyFactory

/** Watches for usable networks (internet, not restricted) for the whole app and logs changes. */
class NetworkMonitor private constructor(context: Context) {
    /**
     * Using applicationContext keeps the singleton from holding an activity.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkRequest by lazy(LazyDependencyFactory(15))
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            LogUtils.i("NetworkMonitor: network available $network")
        }

        override fun onLost(network: Network) {
            LogUtils.w("NetworkMonitor: network lost $network")
        }
    }

    @Synchronized
    fun startMonitoring() {
        if (registered) return
        // The lazy request is built on the first registration.
        connectivityManager.registerNetworkCallback(networkRequest as NetworkRequest, callback)
        registered = true
    }

    @Synchronized
    fun stopMonitoring() {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(callback)
        registered = false
    }

    companion object {
        @Volatile
        private var instance: NetworkMonitor? = null

        /**
         * Double-checked: the volatile read skips the lock once set, and only the first caller's
         * context is used.
         */
        fun getInstance(context: Context): NetworkMonitor =
            instance ?: synchronized(this) { instance ?: NetworkMonitor(context).also { instance = it } }
    }
}
