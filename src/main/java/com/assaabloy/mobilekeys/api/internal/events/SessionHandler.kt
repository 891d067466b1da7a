package com.assaabloy.mobilekeys.api.internal.events

/** The handler a [ScheduledTask] calls with its result when its time comes. */
fun interface SessionHandler<T> {
    fun handle(result: T)
}
