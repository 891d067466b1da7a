package com.assaabloy.mobilekeys.api.internal.security

import android.content.Context
import com.assaabloy.mobilekeys.api.internal.session.DeviceSettingsStore

/** Opens the engine's encrypted preferences, as its files call it: args = (context, master key alias, file name). */
object SharedPreferenceFactory {
    @JvmStatic
    fun create(args: Array<Any?>, selector: Int, check: Int, timestamp: Int): Any =
        DeviceSettingsStore.openEncryptedPrefs(args[0] as Context, args[1] as String, args[2] as String)
}
