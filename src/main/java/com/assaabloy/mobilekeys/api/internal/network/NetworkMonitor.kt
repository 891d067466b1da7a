package com.assaabloy.mobilekeys.api.internal.network

/** Watches the phone's network; the callback is told when a network becomes available. */
interface NetworkMonitor {
    fun register(callback: ConnectionCallback)

    fun unregister()

    val isNetworkAvailable: Boolean
}
