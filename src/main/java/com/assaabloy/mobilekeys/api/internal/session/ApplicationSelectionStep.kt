package com.assaabloy.mobilekeys.api.internal.session

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.internal.endpoint2.BleConnectionManager
import com.assaabloy.mobilekeys.api.internal.endpoint2.EndpointRequest
import com.assaabloy.mobilekeys.api.internal.endpoint2.ProfileUpdateTask
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler

/**
 * A step of an endpoint job: the endpoint's properties (built from the request and the app's properties)
 * are compared with those last sent; NOT_MIGRATED tells that they changed and must be sent again.
 */
class ApplicationSelectionStep(
    private val context: Context,
    private val endpointRequest: EndpointRequest,
    private val applicationProperties: List<ApplicationProperty>
) : ActionHandler {
    override fun getState(): ActionHandler.MigrationState {
        val properties = BleConnectionManager.buildProperties(endpointRequest, *applicationProperties.toTypedArray())
        return if (ProfileUpdateTask.checksum(properties) == endpointRequest.deviceInfo.readPropertiesChecksum())
            ActionHandler.MigrationState.NOT_REQUIRED else ActionHandler.MigrationState.NOT_MIGRATED
    }
}
