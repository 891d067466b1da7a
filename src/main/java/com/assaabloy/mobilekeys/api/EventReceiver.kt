package com.assaabloy.mobilekeys.api

/** Receives the events of the classes it is registered for at the engine's event bus, on the main thread. */
interface EventReceiver {
    fun onEvent(event: Any?)
}
