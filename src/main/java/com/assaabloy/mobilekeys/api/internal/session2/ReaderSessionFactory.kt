/*
 * Builds a ReaderSession2 for each request. The session gets two action handlers, the statistics
 * recorder held by the factory, and the caller's callback. The handlers are an endpoint check over
 * the device info and an application selection step built from the context, the endpoint request
 * and the application properties. The factory keeps no per-session state, so each call yields an
 * independent session.
 */
package com.assaabloy.mobilekeys.api.internal.session2

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient
import com.assaabloy.mobilekeys.api.internal.endpoint.EndpointChecker
import com.assaabloy.mobilekeys.api.internal.endpoint.PendingCommand
import com.assaabloy.mobilekeys.api.internal.endpoint2.EndpointRequest
import com.assaabloy.mobilekeys.api.internal.session.ApplicationSelectionStep
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler
import com.assaabloy.mobilekeys.api.internal.storage.session.ReaderSession2
import com.assaabloy.mobilekeys.api.internal.storage.session.ReaderSessionProvider
import java.util.Queue

/**
 * Holds the application context and a single StatisticsRecorder, which every created session
 * shares.
 */
internal class ReaderSessionFactory(private val context: Context, private val statisticsRecorder: StatisticsRecorder) :
    ReaderSessionProvider {

    override fun createSession(
        mobileKeysCallback: MobileKeysCallback,
        apiClient: ApiClient,
        endpointRequest: EndpointRequest,
        deviceInfo: DeviceInfo,
        pendingCommands: Queue<PendingCommand>,
        applicationProperties: List<ApplicationProperty>
    ): ReaderSession2 {
        // The handlers are handed to the session in list order: endpoint check first, then
        // application selection.
        val actionHandlers = listOf<ActionHandler>(
            EndpointChecker(deviceInfo),
            ApplicationSelectionStep(
                context, endpointRequest, applicationProperties
            )
        )
        // A new session object is returned on every call, even when the arguments are equal.
        return ReaderSession2(actionHandlers, statisticsRecorder, mobileKeysCallback)
    }
}
