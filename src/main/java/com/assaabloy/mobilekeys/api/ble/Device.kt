package com.assaabloy.mobilekeys.api.ble

/** A Bluetooth LE device known by its address. */
interface Device {

    fun address(): String
}
