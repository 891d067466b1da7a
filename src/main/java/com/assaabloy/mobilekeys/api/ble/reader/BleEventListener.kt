package com.assaabloy.mobilekeys.api.ble.reader

import android.content.Intent

/** Logs what the BLE side of the SDK is told: notifications, messages and broadcasts. */
interface BleEventListener {

    fun logNotification(message: String, notification: Intent?)

    fun logMessage(message: String)

    fun logBroadcast(message: String, broadcast: Intent)
}
