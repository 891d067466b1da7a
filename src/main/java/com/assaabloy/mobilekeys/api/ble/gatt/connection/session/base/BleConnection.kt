/*
 * Drives one GATT link through a chain of steps, each started by the callback of the one before:
 * connect, service discovery, the notification subscription, an optional subclass step, then
 * onLinkReady, which hands the reader to the transport and starts writing. A step that fails calls
 * gatt.disconnect. The disconnected callback then closes everything and reports either a drop or a
 * failed connection, depending on the state reached. The gatt field doubles as the busy flag, so
 * connect refuses a second reader until close has run.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.connection.session.base

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams.ConnectionParamsListener
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.gatt.callback.BleGattSession
import com.assaabloy.mobilekeys.api.ble.gatt.callback.ConnectionOptions
import com.assaabloy.mobilekeys.api.ble.gatt.callback.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.protocol.session.BaseFlow
import com.assaabloy.mobilekeys.api.ble.scan.cache.BleDevice
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.internal.events.TaskScheduler
import java.util.UUID

/**
 * The GATT session with one reader at a time. It connects, finds the characteristic of the reader's lock
 * service, subscribes to its notifications, lets the subclass exchange the MTU and set the connection
 * priority, then carries the transport: notifications go to [BaseFlow.onDataReceived], the transport's
 * frames are written one at a time. GATT callbacks are handled on the task scheduler.
 */
abstract class BleConnection(
    protected val context: Context,
    private val taskScheduler: TaskScheduler,
    private val uuidPairs: Map<Int, UuidPair>,
    private val options: ConnectionOptions,
    protected val connectionParams: ReaderConnectionParams,
    private val listener: ConnectionParamsListener
) : BleGattSession {

    /** The transport of the running session. */
    protected var connection: BaseFlow? = null

    /**
     * Kept after close until the failure or disconnect report has read it through currentDevice,
     * then cleared.
     */
    private var reader: Reader? = null
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var state = SessionState.CLOSED
    /**
     * Counts each connect call that found an adapter and is never reset, so the first connection
     * reports 1 to onConnected and the next one 2.
     */
    private var attempt = 0
    /**
     * True while a characteristic write awaits its callback; writeNext checks it so only one write
     * is in flight, as Android's GATT client runs one operation at a time.
     */
    private var writing = false

    private val callback = GattCallbackLogger(object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks arrive on a Bluetooth binder thread; each one is posted so its handling
            // runs on the task scheduler instead.
            taskScheduler.post { onConnectionState(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            taskScheduler.post { onServices(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Any descriptor write leads to onSubscribed; the only descriptor this class writes is
            // the client configuration one.
            taskScheduler.post { onSubscribed(gatt, status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // This path runs when isSubscribed started an MTU exchange: the transport learns the
            // new size before onLinkReady connects it, so its first frames already use it.
            taskScheduler.post {
                applyMtu(mtu)
                listener.onMtuChanged(mtu)
                onLinkReady(gatt)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                           status: Int) {
            taskScheduler.post {
                writing = false
                writeNext()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
                                             value: ByteArray) {
            taskScheduler.post {
                // The transport takes the notification first, because its answer may queue frames
                // that writeNext then sends.
                connection?.onDataReceived(value)
                writeNext()
            }
        }
    })

    /**
     * A null result makes connect report a failed connection at CONNECTING.
     */
    protected open fun connectGatt(bluetoothDevice: BluetoothDevice, gattCallbackLogger: GattCallbackLogger): BluetoothGatt? =
        bluetoothDevice.connectGatt(context, connectionParams.autoConnect(), gattCallbackLogger)

    /** The MTU that the reader and the phone settled on. */
    protected open fun applyMtu(mtu: Int) {
        connection?.onMtuChanged(mtu)
    }

    /** Starts what must happen before the transport runs (an MTU exchange); false when nothing was started. */
    protected open fun isSubscribed(gatt: BluetoothGatt): Boolean = false

    /**
     * A priority of -1 means no request; other values go unchanged to requestConnectionPriority.
     */
    protected open fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        if (priority != -1) {
            gatt.requestConnectionPriority(priority)
        }
    }

    /**
     * Every change is reported to options, including the CLOSED that close sets.
     */
    protected fun setState(state: SessionState) {
        this.state = state
        options.onSessionStateChanged(state)
    }

    override fun isBusy(): Boolean = gatt != null

    override fun currentDevice(): BleDevice? = reader as? BleDevice

    /**
     * Returns false without changing anything when a gatt is open or the phone has no adapter;
     * reader and transport are stored before connectGatt because the callbacks read them.
     */
    override fun connect(reader: Reader, transport: BaseFlow): Boolean {
        if (isBusy()) {
            return false
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        this.reader = reader
        connection = transport
        attempt++
        setState(SessionState.CONNECTING)
        gatt = connectGatt(adapter.getRemoteDevice(reader.address()), callback)
        if (gatt == null) {
            fail()
            return false
        }
        return true
    }

    /** The session's transport is done: its timers stop and it is let go. */
    override fun endTransaction() {
        // After this, notifications and writeNext find no transport and do nothing, while the GATT
        // link stays up until disconnect.
        connection?.suspend()
        connection = null
    }

    override fun disconnect() {
        // Only asks the stack to disconnect; the cleanup waits for the disconnected callback.
        gatt?.disconnect()
    }

    private fun onConnectionState(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A reader that is not a BleDevice skips the onConnected check and goes straight to
        // discovery.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            val device = currentDevice()
            if (device != null && !options.onConnected(device, attempt)) {
                gatt.disconnect()
                return
            }
            setState(SessionState.DISCOVERING_SERVICES)
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The state is read before close sets CLOSED: a drop after CONNECTED is a disconnect,
            // while a drop during, say, SUBSCRIBING reports onConnectionFailed with SUBSCRIBING.
            val reached = state
            close()
            if (reached == SessionState.CONNECTED) {
                options.onDisconnected(currentDevice(), reached)
            } else {
                options.onConnectionFailed(currentDevice(), reached)
            }
            reader = null
        }
    }

    private fun onServices(gatt: BluetoothGatt, status: Int) {
        val found = if (status == BluetoothGatt.GATT_SUCCESS) {
            // The pairs are tried in the map's iteration order; the first service that exists and
            // holds the characteristic wins.
            uuidPairs.values.firstNotNullOfOrNull {
                gatt.getService(it.serviceUuid)?.getCharacteristic(it.characteristicUuid)
            }
        } else {
            null
        }
        if (found == null) {
            gatt.disconnect()
            return
        }
        characteristic = found
        setState(SessionState.SUBSCRIBING)
        gatt.setCharacteristicNotification(found, true)
        val descriptor = found.getDescriptor(CLIENT_CONFIGURATION)
        // Without the configuration descriptor, the subscription counts as done with only the
        // local notification switch set above.
        if (descriptor == null) {
            onSubscribed(gatt, BluetoothGatt.GATT_SUCCESS)
            return
        }
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        gatt.writeDescriptor(descriptor)
    }

    private fun onSubscribed(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect()
            return
        }
        // True means the subclass started a step whose callback (onMtuChanged) will call
        // onLinkReady; false goes on at once.
        if (!isSubscribed(gatt)) {
            onLinkReady(gatt)
        }
    }

    private fun onLinkReady(gatt: BluetoothGatt) {
        setConnectionPriority(gatt, connectionParams.getConnectionPriority())
        setState(SessionState.CONNECTED)
        val transport = connection
        val current = reader
        // A missing transport or reader, or a transport that refuses the reader, ends the link.
        if (transport == null || current == null || !transport.connect(current)) {
            gatt.disconnect()
            return
        }
        writeNext()
    }

    /**
     * Called after every write callback and every notification, so queued frames go out one per
     * write callback: with three queued, it writes the first, and each callback then sends the
     * next until none remain.
     */
    private fun writeNext() {
        val transport = connection ?: return
        val target = characteristic ?: return
        if (writing || !transport.hasPendingPayloads()) {
            return
        }
        val payload = transport.pollPayload() ?: return
        writing = true
        @Suppress("DEPRECATION")
        target.value = payload
        @Suppress("DEPRECATION")
        gatt?.writeCharacteristic(target)
    }

    /**
     * Reports with the state from before close, as in the disconnected callback.
     */
    private fun fail() {
        val reached = state
        close()
        options.onConnectionFailed(currentDevice(), reached)
        reader = null
    }

    /**
     * Keeps reader and connection: callers clear the reader after reporting, and only
     * endTransaction drops the transport.
     */
    private fun close() {
        gatt?.close()
        gatt = null
        characteristic = null
        writing = false
        setState(SessionState.CLOSED)
    }

    private companion object {
        /** The descriptor through which a client subscribes to a characteristic's notifications. */
        private val CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
