package com.assaabloy.mobilekeys.api.analytics.dispatch

import tasks.Action
import tasks.ReflectiveCall

/** Runs the analytics work in the background. */
interface ReportSink {

    /** Runs the task after the delay, unless such a task is already waiting or running. */
    fun scheduleIndexed(delayMs: Int, task: ReflectiveCall)

    /** Runs the task, unless such a task is already running. */
    fun scheduleTask(task: ReflectiveCall)

    fun post(task: Action)
}
