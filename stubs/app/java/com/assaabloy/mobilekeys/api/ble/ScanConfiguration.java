/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.scan.cache.BleSettings;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * What the reader scanning looks for and which opening triggers decide on the readers found.
 * It is also what the engine's scanner reads (BleSettings); the members marked "engine only" are held by the
 * engine's configuration (ScanConfigurationImpl), not by the one that Builder builds.
 */
public interface ScanConfiguration extends BleSettings {
    /** Scans for readers of these lock service codes from the next start of scanning. */
    void setLockServiceCodes(int... lockServiceCodes);

    /** The root of the opening triggers, which hands each reader found to the triggers added to it. */
    OpeningTriggerMediator getRootOpeningTrigger();

    /** Engine only. */
    default AttemptBlePredicate attemptBlePredicate() {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default ScanMode scanMode() {
        throw engineOnly();
    }

    /** Engine only. */
    default void setScanMode(ScanMode scanMode) {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default long scanCleanupInterval() {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default ScanFilter.Builder scanFilterBuilder() {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default ScanSettings scanSettings() {
        throw engineOnly();
    }

    /** Engine only. */
    default long scanTimeout() {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default BluetoothMode bluetoothMode() {
        throw engineOnly();
    }

    /** Engine only. */
    default void setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
        throw engineOnly();
    }

    /** Engine only. */
    default SparseArray<byte[]> defaultAdvertisementVendorData() {
        throw engineOnly();
    }

    /** Engine only. */
    default boolean connectingToReaderStopsScanning() {
        throw engineOnly();
    }

    /** Engine only. */
    default RssiSensitivity rssiSensitivity() {
        throw engineOnly();
    }

    /** Engine only. */
    default void setRssiSensitivity(RssiSensitivity sensitivity) {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default Map<Integer, UuidPair> lockServiceCodeUuids() {
        throw engineOnly();
    }

    /** Engine only. */
    default boolean allowBackgroundScanning() {
        throw engineOnly();
    }

    /** Engine only. */
    @Override
    default ReaderConnectionParams getReaderConnectionParams() {
        throw engineOnly();
    }

    /** Engine only. */
    default ReaderScanningParams getReaderScanningParams() {
        throw engineOnly();
    }

    private static UnsupportedOperationException engineOnly() {
        return new UnsupportedOperationException("held by the engine's scan configuration, not by this one");
    }

    class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int[] lockServiceCodes;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.HIGH;
        private ScanMode scanMode = ScanMode.OPTIMIZE_PERFORMANCE;
        private boolean connectingToReaderStopsScanning;

        public Builder(OpeningTrigger[] openingTriggers, int... lockServiceCodes) {
            this.openingTriggers = openingTriggers.clone();
            this.lockServiceCodes = lockServiceCodes.clone();
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setConnectingToReaderStopsScanning(boolean connectingToReaderStopsScanning) {
            this.connectingToReaderStopsScanning = connectingToReaderStopsScanning;
            return this;
        }

        public ScanConfiguration build() {
            return new BuiltScanConfiguration(openingTriggers, lockServiceCodes, rssiSensitivity, scanMode,
                    connectingToReaderStopsScanning);
        }
    }
}
