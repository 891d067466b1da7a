package com.assaabloy.mobilekeys.api.internal.events;

/**
 * ScheduledTask represents a handler that is called at specific time with
 * specific parameters.
 *
 * It is used by a TaskScheduler to execute a handler in some point of time. It is
 * created with the following parameters:
 *      - owner: scheduler that controls time when the task is executed;
 *      - callback: a handler that will be executed;
 *      - delay: a time interval passed to the owner when the task is scheduled again.
 *
 * @param <TCallbackObject> an object that the handler operates on.
 */
public final class ScheduledTask<TCallbackObject> implements Runnable {
    public final TaskScheduler owner;
    public final long delayMillis;
    public TCallbackObject result;
    public boolean scheduled;
    private final SessionHandler<TCallbackObject> callback;
    private final boolean repeating;

    /**
     * A constructor to create a task with the repeating flag cleared.
     */
    public ScheduledTask(
            final TaskScheduler owner,
            final SessionHandler<TCallbackObject> callback,
            long delayMillis) {
        this(owner, callback, delayMillis, false);
    }

    /**
     * A constructor to create a new scheduled task.
     */
    public ScheduledTask(
            final TaskScheduler owner,
            final SessionHandler<TCallbackObject> callback,
            long delayMillis,
            boolean repeating) {

        this.owner = owner;
        this.delayMillis = delayMillis;
        this.callback = callback;
        this.repeating = repeating;

        scheduled = false;
    }

    @Override
    public final void run() {
        if (scheduled) {
            callback.handle(result);

            if (!repeating) {
                owner.schedule(this, delayMillis);
                scheduled = true;
            } else {
                scheduled = false;
            }
        }
    }
}
