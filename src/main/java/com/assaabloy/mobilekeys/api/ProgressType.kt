package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType

/** The step of an endpoint transaction that a progress event reports: the server command being run. */
enum class ProgressType {
    POLL,
    ISSUE,
    REVOKE,
    UPDATE,
    UNINSTALL;

    companion object {
        @JvmStatic
        fun fromCommandType(type: SeosCommandType): ProgressType = valueOf(type.name)
    }
}
