/*
 * Wraps a scan result with its signal strength and an optional status packet, and gives empty
 * strings for a missing address or name.
 */
package app.ble

import android.bluetooth.BluetoothDevice

open class ScannedDevice(private val bluetoothDevice: BluetoothDevice, open val rssi: Int, private val packet: StatusPacket?) {

    open val address: String
        get() {
            var address = bluetoothDevice.address
            if (address == null) {
                address = ""
            }
            return address
        }

    open val name: String
        get() {
            var name = bluetoothDevice.name
            if (name == null) {
                name = ""
            }
            return name
        }

    open val isConnected: Boolean
        get() = if (this.packet != null) this.packet.isHeaderValid else false

    /**
     * A device without a packet, or with an invalid header, counts as usable. Otherwise it needs
     * code 1 or 2 and a valid packet type.
     */
    open val isUsable: Boolean
        get() {
            if (!isConnected) {
                return true
            }
            return this.packet != null && (this.packet.code.toInt() == 1 || this.packet.code.toInt() == 2) && this.packet.type.isValid
        }
}
