/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;

/** A reader from one scan result of ReaderScanService. */
final class ScannedReader implements Reader {
    final BluetoothDevice device;
    final int lockServiceCode;
    private final int rssi;
    private final boolean inMotionRange;

    ScannedReader(BluetoothDevice device, int lockServiceCode, int rssi, RssiSensitivity sensitivity) {
        this.device = device;
        this.lockServiceCode = lockServiceCode;
        this.rssi = rssi;
        inMotionRange = rssi >= sensitivity.motionRangeRssi;
    }

    @Override
    public String address() {
        return device.getAddress();
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public boolean isInMotionRange() {
        return inMotionRange;
    }
}
