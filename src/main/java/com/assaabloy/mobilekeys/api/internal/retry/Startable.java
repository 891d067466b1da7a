package com.assaabloy.mobilekeys.api.internal.retry;

/** A transaction step that runs to its {@link Outcome}. */
public interface Startable {
    Outcome execute();
}
