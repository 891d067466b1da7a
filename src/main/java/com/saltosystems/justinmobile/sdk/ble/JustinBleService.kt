package com.saltosystems.justinmobile.sdk.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.ble.toHexString
import java.util.UUID

/**
 * The bound service through which lock system B talks GATT to one lock at a time
 * (UnlockController binds it). Every GATT callback is sent on inside the app as one of the six
 * actions that ProcessFactory's filter lists, characteristic values as hex in EXTRA_DATA.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class JustinBleService : Service() {

    inner class LocalBinder : Binder() {
        val service: JustinBleService
            get() = this@JustinBleService
    }

    private val binder = LocalBinder()
    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null

    override fun onBind(intent: Intent): IBinder = binder

    /** Looks up the Bluetooth adapter; false when the phone has none. */
    fun initialize(): Boolean {
        adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return adapter != null
    }

    /** Connects to the lock at [address], closing any earlier connection; false when it cannot start. */
    fun connect(address: String): Boolean {
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            null
        } ?: return false
        close()
        gatt = device.connectGatt(this, false, callback)
        return gatt != null
    }

    /** Disconnects from the lock. */
    fun disconnect() {
        gatt?.disconnect()
    }

    /** Closes the connection. */
    fun close() {
        gatt?.close()
        gatt = null
    }

    /** Ends the current connection; the service stays bound for the next one. */
    fun release() = close()

    fun getGattServices(): List<BluetoothGattService>? = gatt?.services

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        gatt?.readCharacteristic(characteristic) ?: false

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        gatt?.writeCharacteristic(characteristic) ?: false

    /** Turns indications of [characteristic] on or off, at the phone and in the lock's configuration descriptor. */
    fun setIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        val connection = gatt ?: return false
        if (!connection.setCharacteristicNotification(characteristic, enabled)) return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION) ?: return false
        descriptor.value =
            if (enabled) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return connection.writeDescriptor(descriptor)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED")
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE", characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE", characteristic.value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            broadcast("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            broadcast("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
        }
    }

    private fun broadcast(action: String, value: ByteArray? = null) {
        val intent = Intent(action).setPackage(packageName)
        if (value != null) intent.putExtra("com.saltosystems.bluetooth.EXTRA_DATA", value.toHexString())
        sendBroadcast(intent)
    }

    private companion object {
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
