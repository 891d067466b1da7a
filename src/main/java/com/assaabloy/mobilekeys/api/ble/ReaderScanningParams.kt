package com.assaabloy.mobilekeys.api.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

/**
 * How the engine scans for readers: how long a reader stays listed after its last advertisement (ms),
 * the filter builder and settings of the scan, the scan timeout (ms) and the readers' signal filters.
 */
class ReaderScanningParams(
    val scanCleanupInterval: Long,
    val scanFilterBuilder: ScanFilter.Builder,
    val scanSettings: ScanSettings,
    val scanTimeout: Long,
    private val signalFilterCreator: SignalFilterCreator
) {

    fun getSignalFilterCreator(): SignalFilterCreator = signalFilterCreator
}
