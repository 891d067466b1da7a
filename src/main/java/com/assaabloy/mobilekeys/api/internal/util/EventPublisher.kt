package com.assaabloy.mobilekeys.api.internal.util

import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import java.util.EnumMap

/** Hands the statistics of a reader session to the recorder, with counters of what the session opened. */
class EventPublisher(val recorder: StatisticsRecorder) {

    val counters = Counters()

    /** Records a reader session that ended: its report, when the scan that found the reader started, the counts. */
    fun publish(report: BleSessionReport, scanStartTime: Long) {
        recorder.record(SessionEvent(report, scanStartTime, counters.snapshot()))
    }

    class Counters {

        private val counts = EnumMap<StatisticEvent.Type, Int>(StatisticEvent.Type::class.java)

        @Synchronized
        fun increment(type: StatisticEvent.Type) {
            counts[type] = (counts[type] ?: 0) + 1
        }

        @Synchronized
        fun snapshot(): Map<StatisticEvent.Type, Int> = EnumMap(counts)
    }

    /** The statistics of one reader session. */
    class SessionEvent(
        val report: BleSessionReport,
        val scanStartTime: Long,
        val counts: Map<StatisticEvent.Type, Int>
    ) : StatisticEvent
}
