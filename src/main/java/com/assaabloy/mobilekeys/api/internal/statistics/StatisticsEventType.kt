package com.assaabloy.mobilekeys.api.internal.statistics

/** The kind of reader connection a [ConnectionStatisticsEvent] reports. */
enum class StatisticsEventType {
    HCE_CLOSED,
    NETWORK_CONNECTION
}
