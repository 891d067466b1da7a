package com.assaabloy.mobilekeys.api.ble.gatt.callback

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.protocol.session.BaseFlow
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice

/** The GATT connection to one reader at a time, carrying a session's transport. */
interface BleGattSession {

    fun isBusy(): Boolean

    fun currentDevice(): BleDevice?

    fun connect(reader: Reader, transport: BaseFlow): Boolean

    fun endTransaction()

    fun disconnect()
}
