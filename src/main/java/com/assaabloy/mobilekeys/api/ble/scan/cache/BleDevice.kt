package com.assaabloy.mobilekeys.api.ble.scan.cache

import com.assaabloy.mobilekeys.api.ble.Device

/** A reader the tracker keeps, with its last advertisement. */
interface BleDevice : Device {

    /** When it was last seen, in milliseconds since boot. */
    fun lastSeen(): Long

    /** Takes a new advertisement of it. */
    fun update(rssi: Int, timestampMs: Long)
}
