/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import com.assaabloy.mobilekeys.api.EndpointStore;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The foreground service of ReaderConnectionController.startForegroundScanning: shows the app's
 * notification and scans with Android's BluetoothLeScanner for readers of the configured lock service
 * codes (ReaderProtocol). Each reader for which the phone holds a key goes to the root opening trigger;
 * when a trigger opens it, a ReaderSession runs the exchange. Stopping the service stops both.
 */
public class ReaderScanService extends Service {
    public static final String EXTRA_NOTIFICATION = "notification";
    private static final int NOTIFICATION_ID = 1;
    /** A reader not seen for this long is out of range. */
    private static final long RANGE_TIMEOUT_MS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> lastSeen = new HashMap<>();
    private final Runnable rangeCheck = this::checkRange;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mainHandler.post(() -> onReaderSeen(result));
        }
    };
    private BuiltScanConfiguration configuration;
    private EndpointStore store;
    private BluetoothLeScanner scanner;
    private ReaderSession session;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        if (configuration == null) {
            configuration = (BuiltScanConfiguration) MobileKeysApi.getInstance().getReaderConnectionController()
                    .getScanConfiguration();
            store = new EndpointStore(this);
            scanner = getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
            configuration.getRootOpeningTrigger().start();
            if (scanner != null) startScan();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (configuration != null) {
            if (scanner != null) scanner.stopScan(scanCallback);
            if (session != null) session.close();
            configuration.getRootOpeningTrigger().stop();
            configuration = null;
        }
        super.onDestroy();
    }

    private void startScan() {
        List<ScanFilter> filters = new ArrayList<>();
        for (int code : configuration.lockServiceCodes()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ReaderProtocol.serviceUuid(code))).build());
        }
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(configuration.scanMode.androidScanMode).build(),
                scanCallback);
    }

    private void onReaderSeen(ScanResult result) {
        if (configuration == null) return;
        int code = lockServiceCode(result.getScanRecord());
        byte[] credential = code == 0 ? null : store.credentialFor(code);
        if (credential == null) return;
        OpeningTriggerMediator mediator = configuration.getRootOpeningTrigger();
        if (lastSeen.isEmpty()) {
            mediator.readersInRange();
            mainHandler.postDelayed(rangeCheck, RANGE_TIMEOUT_MS);
        }
        lastSeen.put(result.getDevice().getAddress(), SystemClock.elapsedRealtime());
        if (session != null) return;
        ScannedReader reader = new ScannedReader(result.getDevice(), code, result.getRssi(),
                configuration.rssiSensitivity);
        OpeningTriggerAction action = mediator.scanReceived(reader);
        if (action.openingType == null) return;
        if (configuration.connectingToReaderStopsScanning) scanner.stopScan(scanCallback);
        session = new ReaderSession(this, (ScannedReader) action.reader, action.openingType, credential, mediator,
                this::sessionEnded);
        session.start();
    }

    /** The configured lock service code whose service UUID the reader advertises, or 0. */
    private int lockServiceCode(ScanRecord record) {
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        if (uuids == null) return 0;
        for (int code : configuration.lockServiceCodes()) {
            if (uuids.contains(new ParcelUuid(ReaderProtocol.serviceUuid(code)))) return code;
        }
        return 0;
    }

    private void sessionEnded() {
        session = null;
        if (configuration != null && configuration.connectingToReaderStopsScanning) startScan();
    }

    private void checkRange() {
        long now = SystemClock.elapsedRealtime();
        lastSeen.values().removeIf(seen -> now - seen >= RANGE_TIMEOUT_MS);
        if (lastSeen.isEmpty()) {
            configuration.getRootOpeningTrigger().noReadersInRange();
        } else {
            mainHandler.postDelayed(rangeCheck, RANGE_TIMEOUT_MS);
        }
    }
}
