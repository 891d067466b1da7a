package com.assaabloy.mobilekeys.api.internal.util

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import java.util.EnumMap

/** Hands the statistics of a reader session to the recorder, with counters of what the session opened. */
class EventPublisher(val recorder: StatisticsRecorder) {

    val counters = Counters()

    class Counters {

        private val counts = EnumMap<StatisticEvent.Type, Int>(StatisticEvent.Type::class.java)

        @Synchronized
        fun increment(type: StatisticEvent.Type) {
            counts[type] = (counts[type] ?: 0) + 1
        }
    }
}
