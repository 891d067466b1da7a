package com.assaabloy.mobilekeys.api.internal.retry;

/** How a transaction ended, and how to tell the app so. */
public interface Outcome {
    boolean isSuccess();

    void report();
}
