/*
 * Starts and stops a low-latency, unfiltered BLE scan through the adapter's BluetoothLeScanner.
 * For each result, it passes the RSSI, the device and the raw advertisement bytes to the inherited
 * processScanResult. A single callback object serves both startScan and stopScan, so stopping only
 * works with the same instance that started the scan. Scan failures are logged and reported
 * through failScan.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import app.ble.logging.LoggerFactory
import saltoparams.SaltoMode as TechnologyVersion

open class BleScanner3(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager,
    blePermissionUtils: BlePermissionChecker,
) : BaseBleScanner(context, technologyVersion, bluetoothManager, blePermissionUtils) {
    private val logger = LoggerFactory.getLogger(BleScanner3::class.java)

    /**
     * Open so subclasses can supply their own callback. Start and stop both read this property, so
     * an override must return the same object each time.
     */
    open val scanCallback: ScanCallback = object : ScanCallback() {
        // Results without a scan record, or without its raw bytes, are dropped without any log or
        // error.
        private fun processResult(result: ScanResult) {
            val rssi = result.rssi
            val device = result.device
            result.scanRecord?.let {
                it.bytes?.let { advertisementData ->
                    processScanResult(rssi, device, advertisementData)
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            logger.error("Scan failed with error code: $errorCode")
            failScan()
        }

        // Batched results go through the same per-result path, one at a time and in list order.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                processResult(result)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            processResult(result)
        }
    }

    @SuppressLint("MissingPermission")
    override fun startPlatformScan() {
        // If the adapter or its LE scanner is null, the safe calls make startScan a silent no-op
        // and no failure is reported.
        val bluetoothLeScanner = getBluetoothAdapter()?.bluetoothLeScanner

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // An empty filter list means every advertising device nearby is reported to the callback.
        val filters = ArrayList<ScanFilter>()
        logger.debug("Starting post Lollipop scanning...")
        bluetoothLeScanner?.startScan(filters, settings, scanCallback)
    }

    @SuppressLint("MissingPermission")
    override fun stopPlatformScan() {
        logger.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
        getBluetoothAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
    }
}
