package com.assaabloy.mobilekeys.api.internal.reader

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/**
 * A reader's session with the secure element: the reader's command APDUs go to the secure element as
 * they are. [uuid] names the reader's link, [isBleCentralRole] whether the phone is its BLE central.
 */
internal class ApduReaderSession(
    private val connection: SecureElementConnection,
    val uuid: ByteArray,
    val isBleCentralRole: Boolean
) : ReaderSession {
    private var open = true

    override fun processCommand(command: ApduCommand): ApduResult = connection.transmit(command)

    override fun isSessionOpen(): Boolean = open && connection.isConnectionOpen

    override fun close() {
        if (open) {
            open = false
            connection.close()
        }
    }
}
