/*
 * On the first getLogger call, lazily creates one shared listener: ModernBleEventLogger on Android
 * 10 or later, BleEventLogger on earlier versions.
 */
package com.assaabloy.mobilekeys.api.ble.reader

import android.os.Build

internal object BleEventLoggerProvider {

    private val lazyLogger = lazy<BleEventListener> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ModernBleEventLogger()
        } else {
            BleEventLogger()
        }
    }

    @JvmStatic
    fun getLogger(): BleEventListener = lazyLogger.value

}
