/*
 * Opens network reader sessions from a URI. The asynchronous call only schedules the synchronous
 * one on a BackgroundTask. The synchronous call builds a session id from the URI, then passes a
 * new SessionEventsImpl and a new SocketResource to NetworkReaderSessions.openSession with the
 * default channel configuration.
 */
package com.assaabloy.mobilekeys.api.internal.network2

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.ChannelConfig
import com.assaabloy.mobilekeys.api.internal.NetworkReaderSessions
import com.assaabloy.mobilekeys.api.internal.event.EventBus
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.common.util.async.BackgroundTask

/**
 * Every SocketResource this controller creates shares the same NetworkParameters instance, which
 * networkConfiguration also returns.
 */
internal class NetworkReaderControllerImpl(private val networkParameters: NetworkParameters,
                                  private val eventBroadcaster: EventBus) : NetworkReaderController {
    override fun networkConfiguration(): NetworkParameters = networkParameters

    override fun openNetworkReader(uri: Uri) {
        // Returns at once, and the Boolean from the synchronous open never reaches the caller.
        BackgroundTask { openNetworkReaderSynchronous(uri) }.execute()
    }

    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        val mobilekeys = MobileKeysApi.getInstance().mobileKeys
        // Host, path and port are joined: host h, path /p and port 9000 give h/p:9000, and a URI
        // without a port gives h/p:-1.
        val sessionId = "${uri.host}${uri.path}:${uri.port}"
        // Each call creates a fresh listener and socket resource, so two opens of the same URI
        // share the id but not the socket.
        return NetworkReaderSessions.openSession(
            mobilekeys,
            SessionEventsImpl(sessionId, eventBroadcaster),
            SocketResource(networkParameters, uri),
            ChannelConfig.DEFAULT
        )
    }
}
