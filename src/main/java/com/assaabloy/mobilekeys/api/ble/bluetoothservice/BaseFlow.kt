package com.assaabloy.mobilekeys.api.ble.bluetoothservice

/** The connection manager of a BleController: how long to wait between two starts of the service. */
interface BaseFlow {

    fun scanInterval(): Long
}
