package com.assaabloy.mobilekeys.api.internal.network

/** Told by a [NetworkMonitor] when a network becomes available. */
fun interface ConnectionCallback {
    fun onNetworkAvailable()
}
