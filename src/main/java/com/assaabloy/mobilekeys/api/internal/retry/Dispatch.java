package com.assaabloy.mobilekeys.api.internal.retry;

/** Reports an {@link Outcome} when run (on the executor that a retrying task hands it to). */
final class Dispatch implements Runnable {
    private final Outcome outcome;

    Dispatch(Outcome outcome) {
        this.outcome = outcome;
    }

    @Override
    public void run() {
        outcome.report();
    }
}
