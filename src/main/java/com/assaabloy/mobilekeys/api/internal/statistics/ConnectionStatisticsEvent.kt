package com.assaabloy.mobilekeys.api.internal.statistics

/** The figures of a closed reader connection. */
class ConnectionStatisticsEvent(
    val type: StatisticsEventType,
    val count: Int,
    val duration: Long,
    val readerId: String,
    val openedAt: Long,
    val closedAt: Long,
    val bytes: Long,
    val result: String
) : StatisticEvent
