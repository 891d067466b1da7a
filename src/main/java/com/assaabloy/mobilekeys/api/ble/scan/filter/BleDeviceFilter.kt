package com.assaabloy.mobilekeys.api.ble.scan.filter

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams.ConnectionParamsListener

/** The connection filter of a scan session (with its flags): keeps the MTU its GATT connection settled on. */
class BleDeviceFilter(private val flags: Byte) {

    @Volatile
    var mtu: Int = 23
        private set

    fun connectionParamsBuilder(): ConnectionParamsListener = ConnectionParamsListener { mtu = it }

    override fun toString(): String = "BleDeviceFilter(flags=$flags, mtu=$mtu)"
}
