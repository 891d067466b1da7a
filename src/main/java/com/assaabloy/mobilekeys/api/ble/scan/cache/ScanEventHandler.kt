package com.assaabloy.mobilekeys.api.ble.scan.cache

/** Told when the scanner starts and stops, and of each advertisement it sees. */
interface ScanEventHandler {

    fun onScanStarted()

    fun onScanStopped()

    fun onScanResult(device: ScannedDevice)
}
