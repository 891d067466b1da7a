package com.assaabloy.mobilekeys.api.ble.protocol.session

import com.assaabloy.mobilekeys.api.ble.Device

/**
 * The transport of a reader session over GATT: frames from the reader go in with [onDataReceived], the
 * phone's frames come out of [pollPayload] to be written.
 */
interface BaseFlow {

    fun connect(device: Device): Boolean

    fun pollPayload(): ByteArray?

    fun suspend()

    fun reset()

    fun onDataReceived(data: ByteArray)

    fun hasPendingPayloads(): Boolean

    fun onMtuChanged(mtu: Int)
}
