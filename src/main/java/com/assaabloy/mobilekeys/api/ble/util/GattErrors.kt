/*
 * Maps the three BluetoothGatt connection priority constants to names for logging; any other value
 * keeps its number, so 7 gives "UNKNOWN(7)".
 */
package com.assaabloy.mobilekeys.api.ble.util

import android.bluetooth.BluetoothGatt

/** Readable names of GATT values for the logs. */
object GattErrors {

    @JvmStatic
    fun connectionPriorityToString(priority: Int): String = when (priority) {
        BluetoothGatt.CONNECTION_PRIORITY_BALANCED -> "BALANCED"
        BluetoothGatt.CONNECTION_PRIORITY_HIGH -> "HIGH"
        BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER -> "LOW_POWER"
        else -> "UNKNOWN($priority)"
    }
}
