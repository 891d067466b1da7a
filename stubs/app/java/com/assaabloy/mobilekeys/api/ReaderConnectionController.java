/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcParameters;

import android.app.Notification;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/** Scanning for readers and opening them. */
public interface ReaderConnectionController {
    ScanConfiguration getScanConfiguration();

    /** Scans for readers in a foreground service that shows the given notification. */
    void startForegroundScanning(Notification notification);

    void stopScanning();

    /** How NFC readers are answered; the stand-in has no card emulation: the defaults (engine only). */
    default NfcParameters getNfcParameters() {
        return new NfcParameters();
    }
}
