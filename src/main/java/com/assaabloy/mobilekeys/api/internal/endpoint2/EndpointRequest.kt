package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo

/** What an endpoint job works on: the endpoint, the phone and the app's configuration. */
class EndpointRequest(
    @JvmField val endpointInfo: EndpointInfo,
    @JvmField val deviceInfo: DeviceInfo,
    @JvmField val configuration: ApiConfiguration
)
