package com.assaabloy.mobilekeys.api.ble.scan.cache

import pool.SynchronizedPool

/** One advertisement seen by the scanner; instances are pooled (obtain, then recycle). */
class ScannedDevice private constructor() {

    var address: String = ""
        private set

    /** Signal strength in dBm. */
    var rssi: Int = 0
        private set

    var scanRecord: ByteArray = ByteArray(0)
        private set

    /** When it was seen, in milliseconds since boot. */
    var timestamp: Long = 0L
        private set

    fun recycle() {
        POOL.release(this)
    }

    companion object {

        private val POOL = SynchronizedPool<ScannedDevice>(16)

        @JvmStatic
        fun obtain(address: String, rssi: Int, scanRecord: ByteArray, timestampMs: Long): ScannedDevice {
            val device = POOL.acquire() ?: ScannedDevice()
            device.address = address
            device.rssi = rssi
            device.scanRecord = scanRecord
            device.timestamp = timestampMs
            return device
        }
    }
}
