package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.session.ReaderSession

/** What the engine reads of the mobile keys object beyond the public API. */
interface InternalMobileKeys {

    fun statisticsRecorder(): StatisticsRecorder

    /** A session of a reader (over [config]'s channel) with the phone's secure element. */
    fun openReaderSession(config: ChannelConfig): ReaderSession
}
