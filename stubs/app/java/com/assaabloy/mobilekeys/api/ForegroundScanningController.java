/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import com.assaabloy.mobilekeys.api.ble.ReaderScanService;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/** Starts and stops the foreground service that scans for readers of the scan configuration. */
final class ForegroundScanningController implements ReaderConnectionController {
    private final Context context;
    private final ScanConfiguration scanConfiguration;

    ForegroundScanningController(Context context, ScanConfiguration scanConfiguration) {
        this.context = context;
        this.scanConfiguration = scanConfiguration;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    @Override
    public void startForegroundScanning(Notification notification) {
        context.startForegroundService(new Intent(context, ReaderScanService.class)
                .putExtra(ReaderScanService.EXTRA_NOTIFICATION, notification));
    }

    @Override
    public void stopScanning() {
        context.stopService(new Intent(context, ReaderScanService.class));
    }
}
