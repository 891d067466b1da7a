package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException

/** Opens reader sessions on the phone's secure element, for the NFC card emulation and for network readers. */
object NetworkReaderSessions {

    /** A session that answers the command APDUs handed to it (card emulation). */
    @JvmStatic
    fun openSession(mobileKeys: MobileKeys, listener: HceEventListener, config: ChannelConfig): SeosSession {
        val internalMobileKeys = mobileKeys as InternalMobileKeys
        val session = SeosSession(internalMobileKeys.openReaderSession(config), listener,
            internalMobileKeys.statisticsRecorder())
        session.open()
        return session
    }

    /** Runs a session with a reader reached through [resource] until it sends no more commands; false if the resource failed. */
    @JvmStatic
    fun openSession(mobileKeys: MobileKeys, listener: HceEventListener, resource: SeosResource, config: ChannelConfig): Boolean {
        val session = openSession(mobileKeys, listener, config)
        try {
            resource.open()
            while (true) {
                val command = resource.read() ?: break
                resource.write(session.processApdu(command.toBytes()))
            }
            return true
        } catch (e: SeosResourceException) {
            listener.getLogger().warn("network reader session failed", e)
            return false
        } finally {
            session.close()
            resource.close()
        }
    }
}
