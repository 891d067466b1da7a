package com.assaabloy.mobilekeys.api.internal.endpoint

import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo
import com.assaabloy.mobilekeys.api.internal.storage.migration.ActionHandler

/** The first step of an endpoint job: the endpoint must have been set up (its id is kept on the phone). */
class EndpointChecker(private val deviceInfo: DeviceInfo) : ActionHandler {
    override fun getState(): ActionHandler.MigrationState =
        if (deviceInfo.stableId != null) ActionHandler.MigrationState.COMPLETED else ActionHandler.MigrationState.FAILED
}
