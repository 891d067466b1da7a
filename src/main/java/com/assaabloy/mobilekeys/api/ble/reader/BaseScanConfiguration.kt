package com.assaabloy.mobilekeys.api.ble.reader

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

/** A scan configuration that tells its listener when it changes. */
abstract class BaseScanConfiguration {

    interface Listener {

        fun onScanConfigurationChanged()

        fun onBluetoothModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }

    var listener: Listener? = null
}
