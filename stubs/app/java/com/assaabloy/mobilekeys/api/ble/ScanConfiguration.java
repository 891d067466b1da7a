/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** What the reader scanning looks for and which opening triggers decide on the readers found. */
public interface ScanConfiguration {
    /** Scans for readers of these lock service codes from the next start of scanning. */
    void setLockServiceCodes(int... lockServiceCodes);

    /** The root of the opening triggers, which hands each reader found to the triggers added to it. */
    OpeningTriggerMediator getRootOpeningTrigger();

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
