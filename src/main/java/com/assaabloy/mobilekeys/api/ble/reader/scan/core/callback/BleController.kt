package com.assaabloy.mobilekeys.api.ble.reader.scan.core.callback

/** Told when readers come into range or none is left, and when Bluetooth is switched on or off. */
interface BleController {

    fun onReadersInRange()

    fun onNoReadersInRange()

    fun onBleEnabled()

    fun onBleDisabled()
}
