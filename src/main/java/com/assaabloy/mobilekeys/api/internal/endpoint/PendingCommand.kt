package com.assaabloy.mobilekeys.api.internal.endpoint

/** A server request kept to be sent later. */
class PendingCommand(
    @JvmField val body: String?,
    @JvmField val url: String?,
    @JvmField val method: ApiClient.HttpMethod
)
