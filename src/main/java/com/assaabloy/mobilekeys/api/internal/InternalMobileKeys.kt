package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder

/** What the engine reads of the mobile keys object beyond the public API. */
interface InternalMobileKeys {

    fun statisticsRecorder(): StatisticsRecorder
}
