package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** A [HandlerScheduler] on the thread of [looper]; as an [Executor] it posts each command there. */
class LooperExecutor(looper: Looper) : HandlerScheduler(), Executor {

    init {
        handler = Handler(looper)
    }

    override fun execute(command: Runnable) {
        post(command)
    }

    /** Whether the looper's thread has ended, so that nothing posted will run. */
    fun isShutdown(): Boolean = !handler.looper.thread.isAlive
}
