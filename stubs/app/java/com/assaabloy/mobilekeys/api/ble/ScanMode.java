/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanSettings;

/** How hard the Bluetooth LE scanner works. */
public enum ScanMode {
    OPTIMIZE_PERFORMANCE(ScanSettings.SCAN_MODE_LOW_LATENCY),
    /** Engine only: the engine's scanner scans balanced while active, at low power otherwise. */
    OPTIMIZE_POWER_CONSUMPTION(ScanSettings.SCAN_MODE_LOW_POWER);

    /** The ScanSettings scan mode that this mode scans with. */
    final int androidScanMode;

    ScanMode(int androidScanMode) {
        this.androidScanMode = androidScanMode;
    }
}
