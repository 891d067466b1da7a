/*
 * Wraps a BluetoothGattCallback so that each of the seven GATT events overridden here is written
 * to the debug log, then passed with the same arguments to the target. Events it does not
 * override, such as characteristic reads, stay with the empty base methods and never reach the
 * target. The log lines carry the raw status codes and states, not their names.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log

/** Logs each GATT callback and hands it on to the session's callback. */
class GattCallbackLogger(private val target: BluetoothGattCallback) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.d(TAG, "connection state $newState, status $status")
        target.onConnectionStateChange(gatt, status, newState)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        Log.d(TAG, "services discovered, status $status")
        target.onServicesDiscovered(gatt, status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        Log.d(TAG, "descriptor ${descriptor.uuid} written, status $status")
        target.onDescriptorWrite(gatt, descriptor, status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        Log.d(TAG, "MTU $mtu, status $status")
        target.onMtuChanged(gatt, mtu, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                       status: Int) {
        Log.d(TAG, "characteristic ${characteristic.uuid} written, status $status")
        target.onCharacteristicWrite(gatt, characteristic, status)
    }

    /**
     * Newer Android versions call this form with the notified value passed in; older versions call
     * the two-argument form below instead.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                         value: ByteArray) {
        Log.d(TAG, "characteristic ${characteristic.uuid} changed, ${value.size} bytes")
        target.onCharacteristicChanged(gatt, characteristic, value)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // On that older path the value is read from the characteristic, where it may be null and
        // is then logged as 0 bytes.
        Log.d(TAG, "characteristic ${characteristic.uuid} changed, ${characteristic.value?.size ?: 0} bytes")
        target.onCharacteristicChanged(gatt, characteristic)
    }

    private companion object {
        private const val TAG = "GattCallbackLogger"
    }
}
