package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice

/** Formats a device for the logs and the opening triggers. */
object DeviceFormatter {

    @JvmStatic
    fun addressOf(device: BleDevice?): String = device?.address() ?: "none"
}
