/*
 * Hands out a BLE connection object for a scanned device and keeps one shared instance per
 * connector type in a thread-safe cache; the device's isConnected flag chooses the type.
 */
package app.ble

import android.content.Context
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

object BleConnectionFactory {

    private val connectorCache: ConcurrentHashMap<ConnectorType, BleConnection> = ConcurrentHashMap<ConnectorType, BleConnection>()

    /**
     * A cached instance keeps the context and service it was first built with, and later calls
     * only retarget it. Connected devices get the BLUENET connector, others the LEGACY
     * ConnectFlow.
     */
    fun getConnector(context: Context, justinBleService: JustinBleService, justinBluetoothDevice: ScannedDevice): BleConnection
    {
        val connector = run {
            if (!justinBluetoothDevice.isConnected) {
                connectorCache.putIfAbsent(ConnectorType.LEGACY, ConnectFlow(context, justinBleService, justinBluetoothDevice));
                connectorCache[ConnectorType.LEGACY]!!
            } else {
                connectorCache.putIfAbsent(ConnectorType.BLUENET, JustinBleSession(context, justinBleService, justinBluetoothDevice));
                connectorCache[ConnectorType.BLUENET]!!
            }
        }
        // The cached connection is reused, so point it at the current device
        connector.setDevice(justinBluetoothDevice)
        return connector
    }

    private enum class ConnectorType {
        LEGACY,
        BLUENET,
    }
}
