/*
 * Registers a network callback for internet-capable networks when constructed. Each availability
 * or loss triggers a recheck of the device's active network, and the result is emitted only when
 * it differs from the last state seen.
 */
package com.galravan.sdk.core.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

/**
 * Watches the device's connectivity. connectionChangedObserver emits true when the connection
 * comes back and false when it is lost; it emits only on a change.
 */
class ConnectionService(context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val connectionChangedSubject = PublishSubject.create<Boolean>()

    @Volatile
    private var lastState = hasNetworkConnection

    /**
     * Java sees this getter as connectionChangedObservable(), since its default name would clash
     * with the explicit getConnectionChangedObserver() below.
     */
    @get:JvmName("connectionChangedObservable")
    val connectionChangedObserver: Observable<Boolean>
        get() = connectionChangedSubject

    fun getConnectionChangedObserver(): Observable<Boolean> = connectionChangedObserver

    @Suppress("DEPRECATION")
    val hasNetworkConnection: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Both callbacks recheck the active network rather than the one passed in, so losing one
        // network while another stays active emits nothing.
        override fun onAvailable(network: Network) = update()
        override fun onLost(network: Network) = update()
    }

    init {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    @Synchronized
    private fun update() {
        val state = hasNetworkConnection
        Timber.d("update: connected = $state")
        if (state != lastState) {
            lastState = state
            // A PublishSubject gives each subscriber only the changes after it subscribed;
            // hasNetworkConnection gives the current state.
            connectionChangedSubject.onNext(state)
        }
    }
}
