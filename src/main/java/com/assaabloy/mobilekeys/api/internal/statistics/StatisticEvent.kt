package com.assaabloy.mobilekeys.api.internal.statistics

/** An event that the engine hands to the [StatisticsRecorder]. */
interface StatisticEvent {

    /** What a counter of the reader sessions counts. */
    enum class Type {
        SESSION_OPENED,
        CONNECTION_OPENED
    }
}
