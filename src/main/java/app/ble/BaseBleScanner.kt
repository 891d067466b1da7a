/*
 * Scans for nearby BLE devices and picks one to connect to, based on path loss. startScan stores
 * the callback, clears the device list, schedules tickerTask on the main looper and asks the
 * subclass to start the platform scan. The subclass passes each advertisement to
 * processScanResult, which computes the path loss, filters candidates and adds usable ones to
 * deviceList. Each tick ends the scan when the nearest device is close enough, when enough ticks
 * have passed, or at the caller's timeout. endScan then stops everything and reports one device or
 * null. The shared scanning flag makes late results and ticks return early.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import app.ble.BleScanner2.ScanCallback2
import saltoparams.SaltoMode as TechnologyVersion
import saltoerrors.SaltoError as ErrorResult
import app.ble.logging.Logger
import app.ble.logging.LoggerFactory

abstract class BaseBleScanner(context: Context, technologyVersion: TechnologyVersion, bluetoothManager: BluetoothManager?, blePermissionUtils: BlePermissionChecker) {
    private val logger: Logger = LoggerFactory.getLogger(BaseBleScanner::class.java)
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Path loss in dB below which the nearest device ends the scan at the next tick. init sets it
     * to 50 for V1 and 60 otherwise, and it is also the cut-off for near-only devices.
     */
    private val pathLossThreshold: Float
    /**
     * Path loss under which a newly added usable device triggers an immediate tick instead of
     * waiting for the next scheduled one.
     */
    private val strongPathLoss = 45.0f
    /**
     * Compared with tickCount, not with a path loss: from the tenth tick on (5 s at 500 ms per
     * tick), any nearest device is accepted whatever its path loss.
     */
    private val pathLossMargin = 10.0f
    /**
     * Tx power in dBm assumed when the advertisement carries no Tx power entry; with it, an RSSI
     * of -60 dBm gives a path loss of 52.
     */
    private val txPowerDefault = -8
    private var tickCount = 0
    private var callback: ScanCallback2? = null
    private var deviceList: DeviceListAdapter? = null
    private val scanning = AtomicBoolean()
    private val scanInterval = 500.0f
    /**
     * Number of ticks allowed before giving up, set in startScan as timeMS / 500; for example,
     * 3000 ms gives 6 ticks.
     */
    private var globalTimeout = 0.0f
    private var handler: Handler? = null
    /**
     * Runs on the main looper while scanning and decides when to end the scan; it reposts itself
     * only when neither end condition holds.
     */
    private val tickerTask = object : Runnable {
        override fun run() {
            val nearestDevice: ScannedDevice?
            if (!scanning.get()) {
                return
            }
            logger.debug("Ticker: " + tickCount)
            tickCount++
            nearestDevice = deviceList?.getNearestDevice()
            // The first branch is checked first: a nearest device ends the scan if it is under the
            // threshold or, from the tenth tick on, regardless of distance.
            if (nearestDevice != null && (nearestDevice.rssi < pathLossThreshold || tickCount.toFloat() >= pathLossMargin)) {
                logger.debug("We found some devices so we’re connecting to the one which has better path loss: " + nearestDevice.rssi)
                endScan(nearestDevice)
            } else if (tickCount.toFloat() >= globalTimeout) {
                logger.debug("Global timeout reached, no devices found below any path loss")
                deviceList!!.clear()
                endScan(nearestDevice)
            } else {
                handler?.postDelayed(this, scanInterval.toLong())
            }
        }
    }


    /**
     * Used to prepare a device's bluetooth system for scanning
     */
    init {
        // Each check throws before the next one runs, so a missing adapter is reported before a
        // disabled one, and disabled location before missing permissions; each check throws its
        // own ErrorResult code.
        bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter == null) {
            throw ErrorResult(403)
        }

        if (!bluetoothAdapter!!.isEnabled) {
            throw ErrorResult(405)
        }

        if (blePermissionUtils.needsLocationPermission() && !LocationStatus.isLocationEnabled(context)) {
            // On Q and later, disabled location is reported with a separate error code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw ErrorResult(505)
            }
            throw ErrorResult(502)
        }


        if (blePermissionUtils.hasBluetoothSupport()) {
                val permissionError =blePermissionUtils.checkPermissions()
                if (permissionError != null) {
                    throw permissionError
                }
            }
        if (deviceList == null) {
            deviceList = DeviceListAdapter()
        } else {
            deviceList!!.clear() // Ensure no old data exists
        }

        pathLossThreshold = if (technologyVersion == TechnologyVersion.V1) {
            50F
        } else {
            60F
        }
    }

    abstract fun startPlatformScan()

    abstract fun stopPlatformScan()

    // Getter for bluetoothAdapter for subclasses
    protected fun getBluetoothAdapter(): BluetoothAdapter? {
        return bluetoothAdapter
    }

    /**
     * Resets the per-scan state, so the scanner can be started again after an earlier scan has
     * ended; timeMS only sets how many ticks the scan may last.
     */
    fun startScan(timeMS: Int, callback: ScanCallback2) {
        logger.debug("Starting a " + timeMS + " ms scanning with a threshold of " + pathLossThreshold + " dBm")
        // Save the callback
        this.callback = callback
        // Clean the devices list
        deviceList?.clear()
        tickCount = 0
        // Number of ticks until the global timeout
        globalTimeout = timeMS / scanInterval
        // Start ticking
        handler = Handler(Looper.getMainLooper())
        // The first tick fires one interval after start, not immediately.
        handler!!.postDelayed(tickerTask, scanInterval.toLong())
        // Scan
        scanning.set(true)
        // Started only after the flag is set, so results delivered right away are not dropped by
        // the scanning check in processScanResult.
        startPlatformScan()
    }

    /**
     * Called by the subclass for each advertisement; rssi is in dBm and scanRecord is the raw
     * advertising payload.
     */
    fun processScanResult(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        // These keys match the Bluetooth advertising data types for a complete list of 128-bit
        // service UUIDs, manufacturer-specific data and Tx power level.
        val scanRecordKey = 0x07 // Scan record key
        val manufactureKey = 0xff
        val txPowerKey = 0x0A


        // Results that arrive after the scan has stopped are ignored, as are non-negative RSSI
        // values.
        if (!scanning.get() || (rssi >= 0)) {
            return
        }


        logger.debug(String.format(Locale.US, "New Device: %s @ %d %s", device.name, rssi, device.address))


        val bleScanRecord = ScanRecord2.parser.parse(scanRecord)

        val txPower = if (bleScanRecord.get(txPowerKey) != null) ScanRecord2.parser.getTxPower(bleScanRecord.get(txPowerKey)!!) else this.txPowerDefault
        // Path loss grows with distance. For example, Tx power -8 dBm and RSSI -70 dBm give 62,
        // which is above both thresholds.
        val pathLoss = txPower - rssi

        if (bleScanRecord.isEmpty()) {
            logger.debug("Scan Record Empty")
        } else {
            logger.debug(
                "Scan Record: MAC=" + device.address + " PathLoss=" + pathLoss + "dBm TxPower=" + (if (bleScanRecord.get(
                        txPowerKey
                    ) == null
                ) "null" else ScanRecord2.parser.getTxPower(bleScanRecord.get(txPowerKey)!!)) + "dBm Rssi=" + rssi + "dBm " + bleScanRecord
            )
        }


        // A device counts as legacy when its service UUID entry equals the legacy UUID exactly;
        // legacy devices skip the near-only filter below.
        var isOldDeviceFound = false
        if (bleScanRecord.containsKey(scanRecordKey) &&
            LegacyUuids.getLegacyUuid().contentEquals(ScanRecord2.parser.getPayload(bleScanRecord[scanRecordKey]!!))
        ) {
            logger.debug("Found legacy device")
            isOldDeviceFound = true
        }

        // Legacy devices and devices with a valid manufacturer header are candidates
        var potentialDigitalKey = isOldDeviceFound
        var nearOnly = false

        val deviceManufactureRecord =
            if (bleScanRecord.containsKey(manufactureKey)) ScanRecord2.parser.parseStatus(bleScanRecord[manufactureKey]!!) else null

        // The ScannedDevice built here is used only for logging isUsable; the one added to the
        // list is built again further down.
        if (deviceManufactureRecord != null && deviceManufactureRecord.isHeaderValid) {
            val justinBluetoothDevice = ScannedDevice(device, pathLoss, deviceManufactureRecord)

            logger.debug("New device found: mac=" + device.address + ", name=" + device.name
                + ", rssi=" + rssi + ", path_loss=" + pathLoss + ", tx_power=" + txPower + ", isDigitalKeyReady: " + justinBluetoothDevice.isUsable +
                ", isNearOnly: " + deviceManufactureRecord.isNear)

            potentialDigitalKey = true
            nearOnly = deviceManufactureRecord.isNear
        }

        // Near only devices are ignored beyond the path loss threshold
        if (!isOldDeviceFound && nearOnly && pathLoss > pathLossThreshold) {
            // For example, with the V1 threshold of 50, a near-only device at path loss 52 is
            // dropped; with 60 it would be kept.
            logger.debug("Near only device detected, ignoring device with path loss " + pathLoss +" dBm")
            return
        }

        // Only devices whose ScannedDevice reports isUsable are stored, and the scanning flag is
        // checked again right before adding.
        if (potentialDigitalKey && scanning.get()) {
            val justinBluetoothDevice = ScannedDevice(device, pathLoss, deviceManufactureRecord)
            if (scanning.get() && justinBluetoothDevice.isUsable) {
                deviceList!!.addOrReplaceDevice(justinBluetoothDevice)
                deviceList!!.notifyDataSetChanged()

                // If we found a really strong signal, just connect!
                if (pathLoss < strongPathLoss) {
                    logger.debug("\u04ff Found a device with a strong path loss (" + pathLoss + " dBm), connect directly")
                    // Runs a tick at once on the calling thread instead of waiting. The tick ends
                    // the scan only if its end conditions hold for the nearest device.
                    tickerTask.run()
                }
            }
        }
    }

    fun stopScan() {
        stopScanning()
    }

    /**
     * The flag is cleared first so ticks and results arriving meanwhile return early. Then the
     * platform scan stops, the list is cleared and pending ticks are removed.
     */
    private fun stopScanning() {
        scanning.set(false)
        stopPlatformScan()
        deviceList?.clear()
        handler?.removeCallbacks(tickerTask)
    }

    /**
     * Open so a subclass can report a platform scan failure; it stops scanning before the callback
     * receives ErrorResult(416).
     */
    protected open fun failScan() {
        stopScanning()
        logger.debug("Finished Scanning and calling failure")
        callback?.onScanError(ErrorResult(416))
    }

    /**
     * The list count is read before stopScanning clears the list, and device is the reference
     * captured by the tick, so clearing does not change what is reported. With an empty list the
     * callback receives null, whatever device was passed.
     */
    private fun endScan(device: ScannedDevice?) {
        logger.debug("Finished Scanning and calling success")
        if (callback != null) {
            if (deviceList == null || deviceList!!.getCount() <= 0) {
                stopScanning()
                //Return null
                callback!!.onDeviceFound(null)
            } else {
                stopScanning()
                //Return if one or more
                callback!!.onDeviceFound(device)
            }
        } else {
            stopScanning()
        }
    }
}
