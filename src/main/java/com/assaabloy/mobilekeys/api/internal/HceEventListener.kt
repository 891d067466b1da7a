package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.event.EventBus
import com.assaabloy.mobilekeys.api.internal.util.EventPublisher
import com.assaabloy.seos.access.apdu.StatusWord

/** The side of a reader session that turns its course into events (null: no event) and statistics. */
interface HceEventListener {
    fun getEventBroadcaster(): EventBus

    fun getLogger(): Log4KeysLogger

    fun onSessionOpenedEvent(): Any?

    fun onSessionInfoEvent(statusWord: StatusWord): Any?

    fun onSessionClosedEvent(): Any?

    fun reportOnClosed(statisticsRecorder: EventPublisher)
}
