/*
 * Presents the phone's own secure element, a SeosFileSystemSession, as a SecureElementConnection.
 * open and close bracket the file system session and keep a volatile open flag. Every APDU, SELECT
 * included, goes through transmit. Uninstall and vault removal both empty the file system.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/** The connection to the phone's own secure element ([SeosFileSystemSession]). */
internal class SecureElementSession(
    private val fileSystem: SeosFileSystemSession,
    private val statisticsRecorder: StatisticsRecorder
) : SecureElementConnection {
    @Volatile
    private var open = false

    override fun isConnectionOpen(): Boolean = open

    override fun open() {
        // The flag is set only after the file system has opened, so if open throws, the connection
        // still reads as closed.
        fileSystem.open()
        open = true
    }

    override fun close() {
        // The flag is cleared first, so the connection reads as closed even if the file system's
        // reset throws.
        open = false
        fileSystem.close()
    }

    /** ISO 7816-4 SELECT by AID (00 A4 04 00, Le 00). */
    override fun select(aid: ByteArray, logicalChannel: Boolean): ApduResult {
        val cla: Byte = if (logicalChannel) 0x01 else 0x00
        // For a 7-byte AID on the basic channel this builds 00 A4 04 00 07, then the AID, then 00;
        // a logical channel changes only CLA, to 01.
        return transmit(ApduCommand.parse(byteArrayOf(cla, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + 0x00))
    }

    override fun transmit(command: ApduCommand): ApduResult = fileSystem.transmit(command)

    /** The file system is emptied at once: the uninstall ends here. */
    override fun uninstall(parameters: AsynchronousUninstallParameters): SecureElementConnection.UninstallResult {
        fileSystem.clear()
        // Recorded statistics are flushed after the wipe and before OK is returned; removeVault
        // wipes without flushing.
        statisticsRecorder.flush()
        return SecureElementConnection.UninstallResult.OK
    }

    override fun removeVault(): Boolean {
        fileSystem.clear()
        return true
    }
}
