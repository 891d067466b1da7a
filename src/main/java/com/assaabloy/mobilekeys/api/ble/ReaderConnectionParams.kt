package com.assaabloy.mobilekeys.api.ble

import com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model.ReaderDescriptor

/**
 * How the engine connects to readers: timeouts, MTU and link settings (BleConnectionSettings holds the
 * defaults). The engine's files name it also ConnectionParams, in three packages.
 */
interface ReaderConnectionParams {

    fun getOptionalTag(): String?

    fun getMaxConnections(): Int

    fun getCodes(): List<Int>

    fun getTxPower(): Int

    fun getOpeningTypes(): Set<OpeningType>

    fun getEotPayload(): ByteArray

    fun autoConnect(): Boolean

    fun getConnectionTimeout(): Int

    fun getDisconnectionTimeout(): Int

    fun getApduTimeout(): Int

    fun getApduFragmentTimeout(): Int

    fun getMaxPayload(): Int

    fun shouldNegotiateMtu(): Boolean

    fun transportFlags(): Int

    fun physicalFlags(): Int

    fun getRetryDelay(): Long

    fun getAdvertisingMode(): Int

    fun getConnectionPriority(): Int

    /** The descriptor of a reader connected with these settings. */
    fun createConnectionConfig(): ReaderDescriptor

    /** Told the MTU that a GATT connection settled on. */
    fun interface ConnectionParamsListener {

        fun onMtuChanged(mtu: Int)
    }
}
