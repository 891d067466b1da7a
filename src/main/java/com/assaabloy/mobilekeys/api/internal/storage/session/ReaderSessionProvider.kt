/*
 * Declares the factory that builds one endpoint job's ReaderSession2 from its inputs: the
 * callback, the API client, the request, the device info, the queued pending commands and the
 * app's properties.
 */
package com.assaabloy.mobilekeys.api.internal.storage.session

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.endpoint.ApiClient
import com.assaabloy.mobilekeys.api.internal.endpoint.PendingCommand
import com.assaabloy.mobilekeys.api.internal.endpoint2.EndpointRequest
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo
import java.util.Queue

/** Builds the chain of steps of an endpoint job. */
internal interface ReaderSessionProvider {
    /**
     * The order of the returned chain's handlers is the order in which they are checked, so the
     * first FAILED one ends the job.
     */
    fun createSession(
        mobileKeysCallback: MobileKeysCallback,
        apiClient: ApiClient,
        endpointRequest: EndpointRequest,
        deviceInfo: DeviceInfo,
        pendingCommands: Queue<PendingCommand>,
        applicationProperties: List<ApplicationProperty>
    ): ReaderSession2
}
