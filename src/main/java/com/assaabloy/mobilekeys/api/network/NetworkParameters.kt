package com.assaabloy.mobilekeys.api.network

/** Timeouts, in milliseconds, of network reader sessions. */
class NetworkParameters(private val connectionTimeout: Int, private val packetTimeout: Int) {
    fun connectionTimeout(): Int = connectionTimeout

    fun packetTimeout(): Int = packetTimeout
}
