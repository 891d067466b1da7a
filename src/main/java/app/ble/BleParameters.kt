/*
 * Parses a hex string of BLE parameters into a two-character header, a byte-reversed address and,
 * when more characters follow, installation info. The constructor checks the length for the given
 * BLE version, and failures while parsing are rethrown as IllegalArgumentException.
 */
package app.ble

import kotlin.collections.reverse
import app.ble.PayloadVersion as InstallationVersion

class BleParameters(private val data: String,bleVersion: BleVersion) {

    var address: String = ""
        private set
    val header: String
    var payload: InstallationInfo? = null
        private set

    init {
        when (bleVersion) {
            BleVersion.VERSION_BLE_1 -> {
                // Version 1 input must be exactly the six header and address characters, so it
                // never carries installation info; version 2 input may add more after them.
                if (data.length != 6) {
                    throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got ".plus(data.length))
                }
            }
            BleVersion.VERSION_BLE_2 -> {
                if (data.length < 6) {
                    throw IllegalArgumentException("Invalid BLE parameters size, expected 6 or more bytes and got ".plus(data.length))
                }
            }
        }
        header = data.substring(0, 2)
        val scan = data.substring(2, 6)
        val installationData = data.substring(6)
        try {
            val bytes: ByteArray = scan.hexToBytes()
            // The byte order is reversed: if hexToBytes reads two characters per byte, scan "1234"
            // gives 0x12,0x34, and the address is built from 0x34,0x12.
            bytes.reverse()
            address = bytes.toHexString()
            if (installationData.isNotEmpty()) //contains data
            {
                payload = InstallationInfo(
                    if (installationData.isEmpty()) byteArrayOf(0) else installationData.hexToBytes(),
                    if (bleVersion == BleVersion.VERSION_BLE_1) InstallationVersion.VERSION_BLE_1 else InstallationVersion.VERSION_BLE_2
                )
            }
        } catch (th: Throwable) {
            if (th !is IllegalArgumentException) {
                throw IllegalArgumentException(th)
            } else throw th
        }

    }

}
