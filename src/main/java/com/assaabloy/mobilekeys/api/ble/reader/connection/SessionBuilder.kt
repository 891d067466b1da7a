/*
 * As a fun interface, the builder can be given as a lambda that turns connection settings, a
 * timeout and frame listener, a looper executor and a reader factory into the session flow.
 */
package com.assaabloy.mobilekeys.api.ble.reader.connection

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.protocol.session.BaseFlow
import com.assaabloy.mobilekeys.api.ble.protocol.session.ReaderFactory
import com.assaabloy.mobilekeys.api.internal.events.LooperExecutor

/** Builds the transport of a reader session. */
fun interface SessionBuilder {

    fun build(params: ReaderConnectionParams, listener: SessionTimeoutListener, executor: LooperExecutor,
              readerFactory: ReaderFactory): BaseFlow
}
