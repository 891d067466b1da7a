/*
 * Turns the system's Bluetooth adapter state broadcasts into calls on one listener. The registered
 * flag pairs register with unRegister, so repeating either call does nothing and the receiver is
 * never registered twice.
 */
package com.assaabloy.mobilekeys.api.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Tells its listener when Bluetooth is switched on or off, while registered. */
class BluetoothStateChangeReceiver(
    private val listener: BluetoothStateChangedListener,
    private val context: Context
) : BroadcastReceiver() {

    interface BluetoothStateChangedListener {

        fun onBluetoothEnabled()

        fun onBluetoothDisabled()
    }

    private var registered = false

    fun register() {
        if (!registered) {
            context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            registered = true
        }
    }

    fun unRegister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing state extra reads as ERROR, and the turning-on and turning-off states match no
        // branch, so the listener hears only the final on or off.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothEnabled()
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothDisabled()
        }
    }
}
