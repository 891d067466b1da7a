/*
 * Stand-in for lock system A's SDK (its engine in the first commit, src/main/java/com/assaabloy/**,
 * cannot run because its strings are hidden).
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * One GATT exchange with a reader (ReaderProtocol): connect, find the reader's characteristic, write the
 * key's credential, read the answer, disconnect. The outcome goes to the root trigger (sessionFinished)
 * and to the registered ReaderConnectionCallbacks, on the main thread.
 */
final class ReaderSession extends BluetoothGattCallback {
    private final Context context;
    private final ScannedReader reader;
    private final OpeningType type;
    private final byte[] credential;
    private final OpeningTriggerMediator mediator;
    private final Runnable onEnd;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private boolean finished;

    ReaderSession(Context context, ScannedReader reader, OpeningType type, byte[] credential,
            OpeningTriggerMediator mediator, Runnable onEnd) {
        this.context = context;
        this.reader = reader;
        this.type = type;
        this.credential = credential;
        this.mediator = mediator;
        this.onEnd = onEnd;
    }

    void start() {
        gatt = reader.device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, null);
    }

    /** Ends the session without an outcome (scanning was stopped). */
    void close() {
        if (finished) return;
        finished = true;
        gatt.disconnect();
        gatt.close();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        mainHandler.post(() -> {
            if (finished) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                ReaderConnectionCallback.opened(reader, type);
                if (!g.discoverServices()) failed();
            } else {
                failed();
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        mainHandler.post(() -> {
            if (finished) return;
            BluetoothGattService service = g.getService(ReaderProtocol.serviceUuid(reader.lockServiceCode));
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic(ReaderProtocol.characteristicUuid(reader.lockServiceCode));
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !write(g, characteristic)) failed();
        });
    }

    @SuppressWarnings("deprecation")
    private boolean write(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeCharacteristic(characteristic, credential, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothStatusCodes.SUCCESS;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(credential);
        return g.writeCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        mainHandler.post(() -> {
            if (finished) return;
            if (status != BluetoothGatt.GATT_SUCCESS || !g.readCharacteristic(characteristic)) failed();
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value,
            int status) {
        answered(status, value);
    }

    /** Before API 33 the answer comes here, in the characteristic. */
    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        answered(status, characteristic.getValue());
    }

    private void answered(int status, byte[] answer) {
        mainHandler.post(() -> {
            if (finished) return;
            if (status != BluetoothGatt.GATT_SUCCESS || answer == null) {
                failed();
            } else {
                finish(answer.length == 1 && answer[0] == ReaderProtocol.GRANTED
                        ? OpeningStatus.SUCCESS : OpeningStatus.ACCESS_DENIED, answer);
            }
        });
    }

    private void failed() {
        finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, null);
    }

    private void finish(OpeningStatus status, byte[] answer) {
        finished = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        mediator.sessionFinished(reader.device.getAddress(), status, type);
        if (status == OpeningStatus.SUCCESS) {
            ReaderConnectionCallback.closed(reader, new OpeningResult(status, answer, type));
        } else {
            ReaderConnectionCallback.failed(reader, type, status);
        }
        onEnd.run();
    }
}
