package com.assaabloy.mobilekeys.api.ble

/** The engine's reader scanner as the SDK's other parts see it. */
interface BleScanner {

    fun getReaderConnectionListener(): ReaderConnectionListener

    fun getScanConfiguration(): ScanConfiguration

    fun listReaders(): List<Reader>

    fun open(reader: Reader, type: OpeningType)

    fun openNetwork(reader: Reader, type: OpeningType, fallbackToBle: Boolean)
}
