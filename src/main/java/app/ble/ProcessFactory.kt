/*
 * Maps a device's announced protocol version string to the matching BLE process. It also supplies
 * the intent filter for the GATT broadcasts those processes receive. isSupportedVersion compares
 * without regard to case, while createProcess needs an exact match and yields null for anything
 * else.
 */
package app.ble

import android.content.Context
import android.content.IntentFilter
import app.ble.logging.LoggerFactory
import com.saltosystems.justinmobile.sdk.ble.JustinBleService

object ProcessFactory {
    private val LOG = LoggerFactory.getLogger(ProcessFactory::class.java)

    private val SUPPORTED_VERSIONS = arrayOf("0100", "0200")

    /**
     * Six actions: connection, disconnection, service discovery, descriptor write, incoming data
     * and finished write. A receiver registered with this filter gets all six.
     */
    fun createIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED")
            addAction("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED")
            addAction("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
            addAction("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE")
            addAction("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED")
        }
    }

    /**
     * Version 0100 yields BleKeySession and 0200 yields BleKeySessionV2. Any other string, such as
     * "0300", gives null and so no process.
     */
    fun createProcess(
        version: String,
        context: Context,
        justinBleService: JustinBleService,
        processCallback: ProcessCallback,
        justinProcessStatus: ProcessStatus
    ): BaseJustinProcess? = when (version) {
        "0100" -> {
            LOG.debug("Acme Bluetooth version 0100")
            BleKeySession(context, justinBleService, processCallback, justinProcessStatus)
        }
        "0200" -> {
            LOG.debug("Acme Bluetooth version 0200")
            BleKeySessionV2(context, justinBleService, processCallback, justinProcessStatus)
        }
        else -> null
    }

    /**
     * Returns true on the first entry that matches ignoring case; an unlisted version falls
     * through to false.
     */
    fun isSupportedVersion(deviceVersion: String): Boolean {
        for (v in SUPPORTED_VERSIONS)
            if (v.equals(deviceVersion, true))
                return true

        return false
    }
}
