package com.assaabloy.mobilekeys.api.ble.gatt.callback

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice

/** Told how a GATT session with a reader goes. */
interface ConnectionOptions {

    /** The reader is connected, at the given attempt; false to give it up. */
    fun onConnected(device: BleDevice, value: Int): Boolean

    fun onDisconnected(device: BleDevice?, state: SessionState)

    fun onConnectionFailed(device: BleDevice?, state: SessionState)

    fun onSessionStateChanged(state: SessionState)
}
