/*
 * Stand-in for a door reader of lock system A, which is hardware outside this project, played through
 * Robolectric's Bluetooth shadows. It advertises the service UUID of its lock service code
 * (ReaderProtocol in stubs/app/java) as a scan result, and when the phone connects by GATT it serves the
 * reader characteristic: it checks the credential the phone writes against its door and the site key
 * (CredentialServer.credential) and answers GRANTED (and opens) or DENIED, for the phone to read.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.assaabloy.mobilekeys.api.ble.ReaderProtocol;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import stubs.server.CredentialServer;

public class ReaderDevice {
    private final BluetoothDevice device;
    private final int lockServiceCode;
    private final String door;
    private final byte[] siteKey;
    private int openings;

    /** A reader at that Bluetooth address, for that door of a site with that lock service code and site key. */
    public ReaderDevice(String address, int lockServiceCode, String door, byte[] siteKey) {
        this.lockServiceCode = lockServiceCode;
        this.door = door;
        this.siteKey = siteKey.clone();
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** How often it has opened its door. */
    public int openings() {
        return openings;
    }

    /** Advertises at that signal strength: a scan result for the scans running now and those started later. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // flags, then the complete list of 128-bit service UUIDs (little endian)
    private byte[] advertisement() {
        UUID uuid = ReaderProtocol.serviceUuid(lockServiceCode);
        ByteBuffer ad = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        ad.put((byte) 17).put((byte) 0x07);
        ad.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return ad.array();
    }

    // The phone's connectGatt reaches the reader: it offers its service and accepts the connection.
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(ReaderProtocol.serviceUuid(lockServiceCode),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                ReaderProtocol.characteristicUuid(lockServiceCode),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Peer(shadow.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    private boolean grants(byte[] written) {
        String[] parts = new String(written, StandardCharsets.UTF_8).split("\\|", -1);
        return parts.length == 3 && parts[0].equals(door) && MessageDigest.isEqual(written,
                CredentialServer.credential(siteKey, parts[0], parts[1]).getBytes(StandardCharsets.UTF_8));
    }

    /** The reader's side of the connection: answers each credential written, then passes events to the phone. */
    private final class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Peer(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean granted = grants(characteristic.getValue());
            if (granted) openings++;
            characteristic.setValue(new byte[] {granted ? ReaderProtocol.GRANTED : ReaderProtocol.DENIED});
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            phone.onCharacteristicRead(gatt, characteristic, value, status);
        }
    }
}
