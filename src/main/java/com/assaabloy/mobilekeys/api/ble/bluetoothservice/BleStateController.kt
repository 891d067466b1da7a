package com.assaabloy.mobilekeys.api.ble.bluetoothservice

/** What a BleController drives as its service is paused, resumed, stopped and destroyed. */
interface BleStateController {

    fun pause()

    fun resume()

    fun stop()

    fun destroy()
}
