/*
 * Describes one step in a network reader session, keyed by its session id. The constructor is
 * private, so the companion's three factories are the only way to build one, and each of them
 * fixes the event type.
 */
package com.assaabloy.mobilekeys.api.network

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType

/** A network reader session (named by its host, path and port) was opened, closed or reported on. */
class NetworkConnectionEvent private constructor(
    val sessionId: String,
    val type: ReaderConnectionEventType,
    val infoType: ReaderConnectionInfoType
) {
    companion object {
        @JvmStatic
        fun connectionOpened(sessionId: String) =
            NetworkConnectionEvent(sessionId, ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_NO_INFO)

        /**
         * This is the only factory that lets the caller pick the info type; opened and closed
         * events always carry INFO_NO_INFO.
         */
        @JvmStatic
        fun connectionInfo(sessionId: String, infoType: ReaderConnectionInfoType) =
            NetworkConnectionEvent(sessionId, ReaderConnectionEventType.INFO, infoType)

        @JvmStatic
        fun connectionClosed(sessionId: String) =
            NetworkConnectionEvent(sessionId, ReaderConnectionEventType.CLOSED, ReaderConnectionInfoType.INFO_NO_INFO)
    }
}
