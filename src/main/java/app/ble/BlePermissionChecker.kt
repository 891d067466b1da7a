/*
 * Checks which runtime permissions the running Android version needs before Bluetooth use, and
 * returns the first missing one as an error result, or null when nothing is missing.
 * checkPermissions runs the location check before the Bluetooth check. Both checks are skipped
 * when Bluetooth is unavailable or its adapter is off.
 */
package app.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import saltoerrors.SaltoError as ErrorResult

open class BlePermissionChecker(private val context: Context) {

    open fun needsLocationPermission(): Boolean {
        // Location permission is only checked below API 31 and when Bluetooth is available
        return hasBluetoothSupport() && Build.VERSION.SDK_INT < 31
    }

    open fun hasBluetoothSupport(): Boolean {
        return BluetoothSupport.isFeatureAvailable(context) &&
                BluetoothSupport.isAdapterEnabled()
    }

    /**
     * When Bluetooth is unsupported or disabled this returns null, the same result as having every
     * permission granted. Example: on API 30 with fine location denied, the result is 504 and the
     * Bluetooth permissions are never checked.
     */
    open fun checkPermissions(): ErrorResult? {
        if (!hasBluetoothSupport()) {
            return null
        }

        val locationError = checkLocationPermission()
        if (locationError != null) {
            return locationError
        }

        return checkBluetoothPermissions()
    }

    private fun checkLocationPermission(): ErrorResult? {
        if (!needsLocationPermission()) {
            return null
        }

        // API 29 and 30 need fine location and older versions need coarse location. The error code
        // chosen below follows the same split, 504 for the first and 501 for the second.
        val locationPerm = if (Build.VERSION.SDK_INT >= 29) {
            // >= 29
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            // < 29
            Manifest.permission.ACCESS_COARSE_LOCATION
        }

        if (context.checkCallingOrSelfPermission(locationPerm) != PackageManager.PERMISSION_GRANTED) {
            return if (Build.VERSION.SDK_INT >= 29) {
                ErrorResult(504)
            } else {
                ErrorResult(501)
            }
        }

        return null
    }

    open fun checkBluetoothPermissions(): ErrorResult? {
        // From API 31, scan is checked before connect. If both are denied, only 506 is returned.
        if (Build.VERSION.SDK_INT >= 31) {
            // >= 31
            if (context.checkCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return ErrorResult(506)
            }

            if (context.checkCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return ErrorResult(507)
            }
        } else {
            // < 31
            val btPermission = context.checkCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH
            )
            val btAdminPermission = context.checkCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH_ADMIN
            )

            // Below API 31, the single code 404 covers either legacy permission being missing.
            // Both are checked, but the error does not say which one failed.
            if (btPermission != PackageManager.PERMISSION_GRANTED ||
                btAdminPermission != PackageManager.PERMISSION_GRANTED
            ) {
                return ErrorResult(404)
            }
        }

        return null
    }
}
