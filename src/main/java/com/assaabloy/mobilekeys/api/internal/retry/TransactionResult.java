/*
 * Pairs a MobileKeysCallback with an optional ApiException and reports the outcome to that
 * callback. A null error means success: report() calls the completed handler. Otherwise report()
 * converts the error into a MobileKeysException and calls the failed handler.
 */
package com.assaabloy.mobilekeys.api.internal.retry;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Reports completion or failure of a transaction to a MobileKeysCallback.
 */
public final class TransactionResult implements Outcome {
    private final MobileKeysCallback callback;
    private final ApiException error;

    public TransactionResult(final MobileKeysCallback callback) {
        // Builds a successful result, since the error is null.
        this(callback, null);
    }

    public TransactionResult(
            final MobileKeysCallback callback, final ApiException error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final boolean isSuccess() {
        return error == null;
    }

    @Override
    public final void report() {
        if (error != null) {
            // Copies the error code, cause and status from the ApiException into the
            // MobileKeysException that the callback receives.
            callback.handleMobileKeysTransactionFailed(
                    new MobileKeysException(
                            error.getErrorCode(),
                            error.getCause(),
                            error.getErrorStatus()));
        } else {
            callback.handleMobileKeysTransactionCompleted();
        }
    }
}
