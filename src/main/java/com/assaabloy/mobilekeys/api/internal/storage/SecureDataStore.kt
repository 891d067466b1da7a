package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import java.security.SecureRandom

/** The source of the salt of the keys derived for the app's context. */
open class SecureDataStore(val context: Context) {

    /** The salt; this base keeps none, so each call gives a new one. */
    open fun readOrCreateSalt(): ByteArray = generateRandomBytes()

    protected fun generateRandomBytes(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }
}
