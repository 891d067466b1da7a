package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode

/** The engine's error codes; each is reported to the app as one of the public error codes. */
enum class InternalErrorCode(val apiErrorCode: MobileKeysApiErrorCode) {
    API_SESSION_CLOSED(MobileKeysApiErrorCode.INTERNAL_ERROR),
    DATA_STORAGE_DECRYPTION_FAILED(MobileKeysApiErrorCode.INTERNAL_ERROR),
    DATA_STORAGE_ENCRYPTION_FAILED(MobileKeysApiErrorCode.INTERNAL_ERROR),
    ENDPOINT_ERROR(MobileKeysApiErrorCode.DEVICE_SETUP_FAILED),
    INTERNAL_ERROR(MobileKeysApiErrorCode.INTERNAL_ERROR),
    SDK_BUSY(MobileKeysApiErrorCode.SDK_BUSY),
    SECURE_ELEMENT_ERROR(MobileKeysApiErrorCode.DEVICE_SETUP_FAILED),
    SERVER_COMMUNICATION_FAILED(MobileKeysApiErrorCode.SERVER_UNREACHABLE),
    UNKNOWN_ERROR(MobileKeysApiErrorCode.INTERNAL_ERROR),
    UNKNOWN_INVITATION_CODE(MobileKeysApiErrorCode.INVALID_INVITATION_CODE);

    companion object {
        /** The code of a server answer that is not a success: a server fault (5xx) or an endpoint error. */
        @JvmStatic
        fun fromStatusCode(statusCode: Int): InternalErrorCode =
            if (statusCode >= 500) SERVER_COMMUNICATION_FAILED else ENDPOINT_ERROR
    }
}
