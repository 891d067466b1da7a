/*
 * Registers a broadcast receiver with one call on every API level, adding the not-exported flag on
 * Android 13 and later.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

// Helper to handle certain android APIs for Android 13+
fun Context.registerReceiverCompat(receiver: BroadcastReceiver?, intentFilter: IntentFilter?): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts away from this receiver.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, intentFilter)
    }
}
