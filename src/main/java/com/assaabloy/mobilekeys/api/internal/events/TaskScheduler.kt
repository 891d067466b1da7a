package com.assaabloy.mobilekeys.api.internal.events

/** Runs tasks on one thread, now or after a delay; each call tells whether the task was taken. */
interface TaskScheduler {
    fun post(runnable: Runnable): Boolean

    fun postDelayed(runnable: Runnable, delay: Long): Boolean

    fun remove(task: Runnable): Boolean

    fun moveToFront(event: Runnable): Boolean

    fun replaceDelayed(task: Runnable, delay: Long): Boolean

    /** Runs [task] after [delayMillis] (what a [ScheduledTask] asks of its owner). */
    fun schedule(task: Runnable, delayMillis: Long): Boolean = postDelayed(task, delayMillis)
}
