/*
 * Tracks whether the device has a usable network and tells registered listeners when it is lost or
 * restored. startup must run first. It creates the main-looper Handler, registers networkCallback
 * through ConnectivityManager.requestNetwork, then works out the current state synchronously and
 * posts it to listeners. After that, onAvailable and onLost update networkAvailable and post the
 * matching event. Every listener call goes through the handler to the main thread, so no event is
 * delivered before startup.
 */
package com.renvevex.lime.hlsdk.core.android_util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import java.util.concurrent.CopyOnWriteArraySet

object NetworkAndInternetStateManager {

    interface OnConnectivityListener {
        fun onConnectivityLost()
        fun onConnectivityRestored()
    }

    /**
     * A set, so adding the same listener twice keeps one entry; forEach walks a snapshot, so a
     * listener may unregister itself inside its own callback.
     */
    private val listeners = CopyOnWriteArraySet<OnConnectivityListener>()
    /**
     * Null until startup, and notifyListenersLost and notifyListenersRestored drop events while it
     * is null.
     */
    private var handler: Handler? = null
    /**
     * Written by startup and by networkCallback, and readable from anywhere without waiting for a
     * listener event.
     */
    var networkAvailable: Boolean = false
        private set

    /**
     * Asks for internet capability over any one of the four listed transports, since added
     * transport types match as alternatives.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        .build()

    private fun notifyListenersLost() {
        handler?.post { dispatchConnectivityLost() }
    }

    private fun notifyListenersRestored() {
        handler?.post { dispatchConnectivityRestored() }
    }

    private fun dispatchConnectivityLost() {
        listeners.forEach { it.onConnectivityLost() }
    }

    private fun dispatchConnectivityRestored() {
        listeners.forEach { it.onConnectivityRestored() }
    }

    fun registerForConnectivityListener(listener: OnConnectivityListener) {
        listeners.add(listener)
    }

    fun unRegisterForConnectivityListener(listener: OnConnectivityListener) {
        listeners.remove(listener)
    }

    fun startup(context: Context) {
        // Set before requestNetwork so that callbacks arriving straight away already have a
        // handler to post to.
        handler = Handler(context.mainLooper)

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        if (connectivityManager != null) {
            connectivityManager.requestNetwork(networkRequest, networkCallback)

            // Check current state synchronously
            networkAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, the active network counts as available when it has one of
                // the same four transports; its internet capability is not checked here.
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ||
                            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true
                } else {
                    false
                }
            } else {
                // Below API 23 the older NetworkInfo is used, and a network that is still
                // connecting already counts as available.
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo != null && networkInfo.isConnectedOrConnecting
            }

            // The initial state is always posted, so existing listeners get one lost or restored
            // event even when nothing has changed.
            if (networkAvailable) {
                notifyListenersRestored()
            } else {
                notifyListenersLost()
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The flag is set on the callback's thread, and only the listener notification is
            // moved to the main thread.
            networkAvailable = true
            notifyListenersRestored()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkAvailable = false
            notifyListenersLost()
        }
    }
}
