/*
 * Public entry point for BLE scanning. startScan builds a new BleScanner3 for each call and keeps
 * it, so stopScan stops the latest one; results arrive through ScanCallback2.
 */
package app.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import saltoerrors.SaltoError as ErrorResult
import saltoparams.SaltoMode as TechnologyVersion

open class BleScanner2(private val context: Context) {

    private var scanner: BaseBleScanner? = null

    interface ScanCallback2 {
        fun onDeviceFound(device: ScannedDevice?)
        fun onScanError(error: ErrorResult)
    }

    /**
     * Open so a subclass can supply its own permission checker and context.
     */
    open fun createBlePermissionUtils(): BlePermissionChecker {
        return BlePermissionChecker(this.context)
    }

    open fun getContext(): Context {
        return this.context
    }

    fun startScan(technologyVersion: TechnologyVersion, timeMs: Int, callback: ScanCallback2)
    {
        val bluetoothManager = this.getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager


        // The constructor runs the adapter, location and permission checks and may throw
        // ErrorResult; the scanner field is updated only after startScan returns.
        val scanner: BaseBleScanner = BleScanner3(this.getContext(), technologyVersion, bluetoothManager, this.createBlePermissionUtils())
        scanner.startScan(timeMs, callback)
        this.scanner = scanner
    }

    fun stopScan() {
        this.scanner?.stopScan()
    }
}
