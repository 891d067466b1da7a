/*
 * Holds retry settings: attempt count, retry count, and a timeout with its time unit. The nested
 * Builder starts from defaults of 2 attempts, 3 retries and 3000 milliseconds, and the private
 * constructor fixes all four values.
 */
package com.assaabloy.mobilekeys.api.internal.retry;

import java.util.concurrent.TimeUnit;

/**
 * Configurable timeout and retry values.
 */
final class TimeoutPolicy {
    private final static int ATTEMPTS   = 2;
    private final static int RETRIES    = 3;
    private final static int TIMEOUT    = 3000;

    /**
     * Default values for building a TimeoutPolicy.
     */
    final static class Builder {
        private final static TimeUnit defaultTimeUnit = TimeUnit.MILLISECONDS;

        /**
         * These fields are mutable and package-private, so code in the package can change the
         * defaults before the values are used.
         */
        int attempts = ATTEMPTS;
        int timeout  = TIMEOUT;
        int retries  = RETRIES;
        TimeUnit timeUnit = defaultTimeUnit;
    }

    final int attempts;
    final int timeout;
    final int retries;
    final TimeUnit timeUnit;

    /**
     * Takes retries before attempts, unlike the field order, so arguments have to be passed in
     * this order.
     */
    private TimeoutPolicy(
        int retries, int attempts, int timeout, TimeUnit timeUnit) {
        this.retries = retries;
        this.attempts = attempts;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }
}
