package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.internal.util.EventPublisher
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/**
 * A reader's exchange with the phone's secure element: each command APDU from the reader is answered by
 * the [ReaderSession]; the [HceEventListener] turns the opening, error status words and the closing into events.
 */
class SeosSession(
    private val readerSession: ReaderSession,
    private val listener: HceEventListener,
    private val statisticsRecorder: StatisticsRecorder
) {
    fun open() {
        listener.onSessionOpenedEvent()?.let { listener.getEventBroadcaster().post(it) }
    }

    fun processApdu(commandApdu: ByteArray): ApduResult {
        val result = readerSession.processCommand(ApduCommand.parse(commandApdu))
        if (!result.statusWord.isSuccess) {
            listener.onSessionInfoEvent(result.statusWord)?.let { listener.getEventBroadcaster().post(it) }
        }
        return result
    }

    fun close() {
        readerSession.close()
        listener.onSessionClosedEvent()?.let { listener.getEventBroadcaster().post(it) }
        listener.reportOnClosed(EventPublisher(statisticsRecorder))
    }
}
