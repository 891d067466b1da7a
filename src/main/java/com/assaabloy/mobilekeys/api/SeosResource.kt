package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/** A reader reached through some channel: command APDUs are read from it and the answers written back. */
interface SeosResource {
    fun open()

    fun close()

    /** The next command, or null when the reader has nothing more to send. */
    fun read(): ApduCommand?

    fun write(apduResult: ApduResult)
}
