package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/** A failure inside the engine, with the engine's error code; reported to the app as a MobileKeysException. */
public class ApiException extends RuntimeException {
    private final InternalErrorCode internalErrorCode;

    public ApiException(InternalErrorCode internalErrorCode) {
        this(internalErrorCode, (String) null);
    }

    public ApiException(InternalErrorCode internalErrorCode, String message) {
        super(message);
        this.internalErrorCode = internalErrorCode;
    }

    public ApiException(InternalErrorCode internalErrorCode, Throwable cause) {
        super(cause);
        this.internalErrorCode = internalErrorCode;
    }

    public ApiException(InternalErrorCode internalErrorCode, Throwable cause, String message) {
        super(message, cause);
        this.internalErrorCode = internalErrorCode;
    }

    public InternalErrorCode getInternalErrorCode() {
        return internalErrorCode;
    }

    /** The public error code the engine's code stands for. */
    public MobileKeysApiErrorCode getErrorCode() {
        return internalErrorCode.getApiErrorCode();
    }

    /** The engine's own code, by name, as the detail of the public error. */
    public String getErrorStatus() {
        return internalErrorCode.name();
    }
}
