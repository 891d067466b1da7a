package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/**
 * The phone's own secure element: the card runtime of [CommandIdResolver] with its file system,
 * set up on first use with key material from the store's salt.
 */
internal class SeosFileSystemSession(private val store: SecureDataStore) {
    private val resolver = CommandIdResolver(DefaultIvCipher())

    /** Sets the file system up when needed and selects the applet. */
    fun open(): ApduResult {
        if (!resolver.isInitialized()) {
            resolver.initializeFileSystem(ConstantBytes.getInstance(),
                KeyMaterial(arrayOf(store.readOrCreateSalt()), ByteArray(16)))
        }
        return resolver.fetchResult()
    }

    fun transmit(command: ApduCommand): ApduResult = resolver.transmit(command)

    fun close() = resolver.reset()

    /** Empties the file system (the endpoint's keys). */
    fun clear() = resolver.clearFileSystem()
}
