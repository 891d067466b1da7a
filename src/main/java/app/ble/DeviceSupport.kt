package app.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

/** Whether the phone has Bluetooth LE and its adapter is on. */
object BluetoothSupport {
    fun isFeatureAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    @Suppress("DEPRECATION")
    fun isAdapterEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}

/** Whether location is on (scanning needs it below Android 12). */
object LocationStatus {
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }
}
