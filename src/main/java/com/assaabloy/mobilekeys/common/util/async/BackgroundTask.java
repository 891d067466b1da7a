package com.assaabloy.mobilekeys.common.util.async;

/** Runs a piece of work once on a thread of its own. */
public final class BackgroundTask {
    private final Runnable work;

    public BackgroundTask(Runnable work) {
        this.work = work;
    }

    public void execute() {
        new Thread(work, "BackgroundTask").start();
    }
}
