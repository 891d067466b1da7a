package com.assaabloy.mobilekeys.api.ble.bluetoothservice

/** The names under which the phone's Bluetooth adapter advertises to readers. */
interface AdapterProvider {

    fun getAlias(): String

    fun getKeyName(): String

    fun getLabel(): String
}
