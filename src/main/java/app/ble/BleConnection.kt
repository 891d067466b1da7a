package app.ble

import saltokeys.Key2

/** A connection to one lock at a time (the connection flows built on MasterDeviceManager). */
interface BleConnection {
    fun setDevice(justinBluetoothDevice: ScannedDevice)
    fun start(dkr: Key2?, major: Int, callback: ProcessCallback)
    fun cancel()
}
