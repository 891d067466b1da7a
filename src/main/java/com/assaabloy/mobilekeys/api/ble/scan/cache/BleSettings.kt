package com.assaabloy.mobilekeys.api.ble.scan.cache

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** What the scanner and the reader tracker read of the scan configuration. */
interface BleSettings {

    fun lockServiceCodeUuids(): Map<Int, UuidPair>

    /** A filter builder of the app's own, or null for the scanner's filter on each lock service UUID. */
    fun scanFilterBuilder(): ScanFilter.Builder?

    /** Scan settings of the app's own, or null for settings from the scan mode. */
    fun scanSettings(): ScanSettings?

    fun scanMode(): ScanMode

    fun bluetoothMode(): BluetoothMode

    /** How long a reader stays listed after its last advertisement, in milliseconds. */
    fun scanCleanupInterval(): Long

    fun getReaderConnectionParams(): ReaderConnectionParams
}
