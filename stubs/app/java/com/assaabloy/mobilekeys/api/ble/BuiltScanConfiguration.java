/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

/** The scan configuration that ScanConfiguration.Builder builds; ReaderScanService reads it. */
final class BuiltScanConfiguration implements ScanConfiguration {
    private final OpeningTriggerMediator rootTrigger = new OpeningTriggerMediator();
    private volatile int[] lockServiceCodes;
    final RssiSensitivity rssiSensitivity;
    final ScanMode scanMode;
    final boolean connectingToReaderStopsScanning;

    BuiltScanConfiguration(OpeningTrigger[] openingTriggers, int[] lockServiceCodes, RssiSensitivity rssiSensitivity,
            ScanMode scanMode, boolean connectingToReaderStopsScanning) {
        for (OpeningTrigger trigger : openingTriggers) rootTrigger.add(trigger);
        this.lockServiceCodes = lockServiceCodes;
        this.rssiSensitivity = rssiSensitivity;
        this.scanMode = scanMode;
        this.connectingToReaderStopsScanning = connectingToReaderStopsScanning;
    }

    @Override
    public void setLockServiceCodes(int... lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes.clone();
    }

    int[] lockServiceCodes() {
        return lockServiceCodes.clone();
    }

    @Override
    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootTrigger;
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    @Override
    public ScanMode scanMode() {
        return scanMode;
    }

    @Override
    public boolean connectingToReaderStopsScanning() {
        return connectingToReaderStopsScanning;
    }
}
