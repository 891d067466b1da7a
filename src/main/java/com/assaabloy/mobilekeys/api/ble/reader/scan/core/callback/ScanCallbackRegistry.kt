package com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback

import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice

/** Told when the tracker lists a reader, sees it again, or drops it. */
interface ScanCallbackRegistry {

    fun onReaderAppeared(device: BleDevice)

    fun onReaderUpdated(device: BleDevice)

    fun onReaderDisappeared(device: BleDevice)
}
