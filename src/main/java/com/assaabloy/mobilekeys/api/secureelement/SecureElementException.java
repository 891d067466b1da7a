/*
 * Reports a secure element failure as an ApiException with the SECURE_ELEMENT_ERROR code, with or
 * without a cause.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** The secure element failed or answered with an error. */
public class SecureElementException extends ApiException {
    public SecureElementException(String message) {
        super(InternalErrorCode.SECURE_ELEMENT_ERROR, message);
    }

    /**
     * The parent takes the cause before the message, the reverse of this constructor's order.
     */
    public SecureElementException(String message, Throwable cause) {
        super(InternalErrorCode.SECURE_ELEMENT_ERROR, cause, message);
    }
}
