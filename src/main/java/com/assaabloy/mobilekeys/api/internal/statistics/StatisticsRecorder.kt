package com.assaabloy.mobilekeys.api.internal.statistics

/** Collects the engine's statistics events until they are flushed. */
interface StatisticsRecorder {

    fun record(event: StatisticEvent)

    fun flush()
}
