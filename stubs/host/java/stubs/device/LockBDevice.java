/*
 * Stand-in for a door lock of lock system B, which is hardware outside this project, played through
 * Robolectric's Bluetooth shadows. It advertises its status packet (manufacturer data 99 01, ready,
 * any distance) and, when the phone connects by GATT, serves one service as app/ble speaks it: the
 * phone selects the app protocol (C0 01 01) and reads the protocol info (01, version 0100 little
 * endian, installation and unit id TLVs); with indications on, the phone presents the key's IDD
 * (02 ‖ IDD), the lock challenges with a fresh nonce (03 ‖ N), the phone answers with N encrypted
 * under the key's AES key (04 ‖ AES-CBC, IV FF..FF); the lock checks IDD and answer against its own
 * door and reports 05 ‖ result (2 opened, 3 refused), with a signed audit record when it opened.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class LockBDevice {
    public static final byte OPENED = 2;
    public static final byte REFUSED = 3;
    private static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID INFO = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID COMMAND = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final byte[] installation;
    private final byte[] unit;
    private final byte[] idd;
    private final byte[] aesKey;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private int openings;

    // one connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic info;
    private byte[] presentedIdd;
    private byte[] nonce;

    /** A lock at that Bluetooth address, of that installation (8 bytes) and unit (4 bytes), whose door has that IDD and AES key. */
    public LockBDevice(String address, byte[] installation, byte[] unit, byte[] idd, byte[] aesKey) {
        this.address = address;
        this.installation = installation.clone();
        this.unit = unit.clone();
        this.idd = idd.clone();
        this.aesKey = aesKey.clone();
        shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
    }

    /** How often it has opened its door. */
    public int openings() {
        return openings;
    }

    /** Advertises once at that signal strength, to the scans running now. */
    public void advertise(int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // an empty filter list lets every result through
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // flags, then manufacturer data: status header 99 01, code 1 (ready), a spare byte, type 0 (any distance)
    private static byte[] advertisement() {
        return new byte[] {2, 0x01, 0x06, 6, (byte) 0xFF, (byte) 0x99, 0x01, 0x01, 0x00, 0x00};
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        presentedIdd = null;
        nonce = null;
        info = new BluetoothGattCharacteristic(INFO, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        info.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(info);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(info);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        radio.post(() -> shadow.notifyConnection(address));
    }

    /** Passes the GATT events on to the phone, and takes in what the phone writes. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicWrite(g, c, status);
            received(c.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }
    }

    @SuppressWarnings("deprecation")
    private void received(byte[] command) {
        if (command.length == 3 && command[0] == (byte) 0xC0 && command[1] == 1) {
            // app protocol chosen: protocol info is header 01, version 0100 (little endian), installation, unit
            info.setValue(concat(new byte[] {0x01, 0x00, 0x01}, tlv(0, installation), tlv(1, unit)));
        } else if (command.length > 1 && command[0] == 0x02) {
            presentedIdd = Arrays.copyOfRange(command, 1, command.length);
            nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            indicate(concat(new byte[] {0x03}, nonce));
        } else if (command.length == 17 && command[0] == 0x04 && nonce != null) {
            boolean open = Arrays.equals(presentedIdd, idd)
                    && Arrays.equals(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(command, 1, 17)), nonce);
            if (open) {
                openings++;
                // audit record: the first 13 nonce bytes with the result, signed with the door's key
                byte[] record = concat(Arrays.copyOf(nonce, 13), new byte[] {OPENED, 0, 0});
                indicate(concat(new byte[] {0x05, OPENED}, tlv(1, aes(Cipher.ENCRYPT_MODE, record))));
            } else {
                indicate(new byte[] {0x05, REFUSED});
            }
            nonce = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void indicate(byte[] value) {
        BluetoothGatt connection = gatt;
        radio.post(() -> {
            info.setValue(value);
            phone.onCharacteristicChanged(connection, info);
        });
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0xFF);
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // a primitive TLV of the private class with a one-byte tag number and a short value
    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) (0xC0 | tag), (byte) value.length}, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
