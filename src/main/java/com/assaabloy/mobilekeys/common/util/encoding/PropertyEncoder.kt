package com.assaabloy.mobilekeys.common.util.encoding

import com.assaabloy.mobilekeys.api.internal.endpoint2.ProfileUpdateTask
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty

/** Encodes the endpoint's properties into the checksum by which a change of them is seen. */
object PropertyEncoder {
    enum class EncodingMode {
        STANDARD
    }

    /** The properties' checksum ([ProfileUpdateTask.checksum], the engine's one encoding of them). */
    @JvmStatic
    fun encode(properties: Map<EndpointApiProperty, String>, mode: EncodingMode): Long =
        ProfileUpdateTask.checksum(properties)
}
