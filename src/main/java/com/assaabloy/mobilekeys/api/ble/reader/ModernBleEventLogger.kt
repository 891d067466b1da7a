package com.assaabloy.mobilekeys.api.ble.reader

import android.content.Intent
import android.util.Log

/** The BLE event logger of Android 10 and later: writes each event to the system log. */
internal class ModernBleEventLogger : BleEventListener {

    override fun logNotification(message: String, notification: Intent?) {
        Log.i(TAG, "$message ${notification?.action}")
    }

    override fun logMessage(message: String) {
        Log.i(TAG, message)
    }

    override fun logBroadcast(message: String, broadcast: Intent) {
        Log.i(TAG, "$message ${broadcast.action}")
    }

    private companion object {
        private const val TAG = "BleEvents"
    }
}
