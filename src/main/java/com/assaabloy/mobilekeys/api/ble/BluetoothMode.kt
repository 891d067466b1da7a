package com.assaabloy.mobilekeys.api.ble

/** The Bluetooth mode that a scan configuration asks for (the engine's files name no mode). */
enum class BluetoothMode
